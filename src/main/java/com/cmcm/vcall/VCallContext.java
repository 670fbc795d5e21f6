/*
 * Keeps one process-wide VCallContext that logs the configured user into the Tencent IM service
 * and then creates and starts an AVContext, running each step as a numbered message on
 * CallHandler. The usual chain is 1 (check the current login), then 6 (logout) or straight to 7
 * (login), then 4 (create and start the AVContext), then 3 on success or 2 with a FailReason; both
 * 3 and 2 post 8 to empty the start-job queue. release posts 5, which stops the AVContext, logs
 * out and destroys it. The flags running, connecting and ready, plus failReason and avContext, are
 * shared between the handler and the public getters. The static helper must be set before the
 * chain starts, because the login and start steps read it.
 */
package com.cmcm.vcall;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.tencent.TIMCallBack;
import com.tencent.TIMManager;
import com.tencent.TIMUser;
import com.tencent.av.sdk.AVCallback;
import com.tencent.av.sdk.AVContext;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

/**
 * The private constructor means instances come only from getInstance, and CallHandler reaches that
 * same object through a weak reference.
 */
public class VCallContext
{

    /**
     * SDK初始化标志.
     */
    private static boolean initialized = false;

    /**
     * CallContext辅助类，提供登陆参数
     */
    private static IVCallContextHelper helper = null;

    /**
     * VCallContext对象.
     */
    private static VCallContext instance;

    /**
     * VCallContext锁.
     */
    private static final Object instanceLock = new Object();


    /**
     * 失败原因
     */
    private FailReason failReason = null;


    /**
     * job锁
     */
    final private Object jobLock = new Object();


    /**
     * 自定义job队列
     */
    private LinkedList<IStartCompleteJob> startJobs = new LinkedList<IStartCompleteJob>();

    public interface IStartCompleteJob
    {
    }

    /**
     * Becomes true when message 1 is handled and false in release; release does nothing while it
     * is false, so a second release call is a no-op.
     */
    private boolean running;

    /**
     * CallContext事件回调.
     */
    CallHandler handler;

    /**
     * Created in message 4 and destroyed and nulled in message 5; outside the handler it is read
     * through getAVContext.
     */
    private AVContext avContext;

    /**
     * AVContext是否已启动完成
     */
    private boolean ready;

    /**
     * 正在启动
     */
    private boolean connecting;

    /**
     * 客户端需要实现，传入登陆参数.
     */
    public interface IVCallContextHelper
    {
        Context getContext();

        /**
         * 获取sdkAppId
         */
        int getSdkAppId();

        /**
         * 获取accountType
         */
        String getAccountType();

        /**
         * 获取appIdAt3rd
         */
        String getAppIdAt3rd();

        /**
         * 获取identifier
         */
        String getIdentifier();

        /**
         * 获取用户票据
         */
        String getUserSig();

    }

    /**
     * 失败原因
     */
    public enum FailReason
    {
        /**
         * 未知错误
         */
        UNKNOWN,
        /**
         * 初始化失败
         */
        CONTEXT_CREATE,
        /**
         * AVContext启动失败
         */
        CONTEXT_START,
        /**
         * TIM登陆失败
         */
        LOGIN,
        /**
         * TIM退出失败
         */
        LOGOUT

    }

    /**
     * Lazy creation under instanceLock, so threads racing on the first call still share one
     * instance.
     */
    public static VCallContext getInstance()
    {
        synchronized (VCallContext.instanceLock) {
            if (VCallContext.instance == null) {
                VCallContext.instance = new VCallContext();
            }

            return VCallContext.instance;
        }
    }

    private VCallContext()
    {
    }

    /**
     * 环境释放.
     */
    public final void release()
    {
        if (!running)
            return;

        running = false;
        if (handler != null) {
            // Message 5 is queued before the field is cleared; the Handler object still processes
            // it, so the AVContext is stopped and destroyed asynchronously after release returns.
            handler.sendEmptyMessage(5);
            handler = null;
        }
    }


    /**
     * TIMManager的登陆用户名
     */
    public static String getLoginUser2()
    {
        return TIMManager.getInstance().getLoginUser();
    }

    public final AVContext getAVContext()
    {
        // ready is set by message 3 and cleared by message 5, so this returns null while starting
        // and after teardown, even when avContext already exists.
        if (ready) {
            return this.avContext;
        }
        else {
            return null;
        }
    }


    /**
     * Holds the singleton weakly so queued messages do not keep it alive; each message is dropped
     * once the reference is cleared. Creating the handler calls getInstance.
     */
    final static class CallHandler extends Handler
    {
        private WeakReference<VCallContext> contextRef = new WeakReference<VCallContext>(VCallContext.getInstance());

        @Override
        public final void handleMessage(Message msg)
        {
            final VCallContext context = contextRef.get();
            if (context == null)
                return;

            switch (msg.what) {
                // 检查登录状态
                case 1: {
                    String user = TIMManager.getInstance().getLoginUser();
                    String identifier = VCallContext.helper.getIdentifier();

                    // Any logged-in TIM user, whatever its identifier, sends the chain through
                    // logout (6) before login (7); with no current user it goes straight to 7.
                    boolean isLoginDiff = !TextUtils.isEmpty(user);
                    context.running = true;
                    if (context.handler != null) {
                        context.handler.sendEmptyMessage(isLoginDiff ? 6 : 7);
                    }
                    break;
                }

                // 启动中执行失败
                case 2: {
                    // Only a FailReason payload is acted on; a null or other obj leaves the state
                    // untouched.
                    if (msg.obj != null && msg.obj instanceof FailReason) {
                        FailReason fr = (FailReason) msg.obj;

                        context.connecting = false;
                        context.failReason = fr;
                        if (context.handler != null) {
                            context.handler.sendEmptyMessage(8);
                        }

                        // Message 8 is posted before release nulls handler, so the job queue is
                        // still emptied; release then queues 5 to tear down whatever was created.
                        context.release();
                    }
                    break;
                }

                // 启动完成
                case 3: {
                    context.connecting = false;
                    // A clean start runs as follows: 1 finds no user, 7 logs in, 4 starts, the
                    // start callback reports 0, and here ready becomes true, so getAVContext
                    // begins returning the context.
                    context.ready = true;
                    if (context.handler != null) {
                        context.handler.sendEmptyMessage(8);
                    }
                    break;
                }

                // 启动，context
                case 4: {
                    // A null result from createInstance becomes message 2 with CONTEXT_CREATE;
                    // otherwise the start parameters reuse the same account fields as the TIM
                    // login.
                    context.avContext = AVContext.createInstance(helper.getContext(), false);

                    if (context.avContext != null) {
                        AVContext.StartParam param = new AVContext.StartParam();
                        param.sdkAppId = helper.getSdkAppId();
                        param.accountType = helper.getAccountType();
                        param.appIdAt3rd = helper.getAppIdAt3rd();
                        param.identifier = helper.getIdentifier();

                        context.avContext.start(param, new AVCallback()
                        {
                            @Override
                            public void onComplete(int result, String errMsg)
                            {
                                // Result code 0 posts 3, and any other code posts 2 with
                                // CONTEXT_START; if release already ran, handler is null and the
                                // result is dropped.
                                if (context.handler != null) {
                                    Message message = result == 0 ? context.handler.obtainMessage
                                            (3) : context.handler.obtainMessage(2,
                                            FailReason.CONTEXT_START);
                                    context.handler.sendMessage(message);
                                }
                            }
                        });
                    }
                    else {
                        if (context.handler != null) {
                            Message message = context.handler.obtainMessage(2, FailReason.CONTEXT_CREATE);
                            context.handler.sendMessage(message);
                        }
                    }

                    break;
                }

                // 停止，context
                case 5: {
                    // ready is cleared first so getAVContext stops handing out the context; then
                    // stop, TIM logout and destroy run before the reference is dropped.
                    if (context.avContext != null) {
                        context.ready = false;
                        context.avContext.stop();
                        TIMManager.getInstance().logout();
                        context.avContext.destroy();
                        context.avContext = null;
                    }

                    break;
                }

                // 登出
                case 6: {

                    // Both the error and the success branch continue to login, so a failed logout
                    // does not stop the start chain.
                    TIMManager.getInstance().logout(new TIMCallBack()
                    {
                        @Override
                        public void onError(int i, String s)
                        {
                            String message = "logout failed:" + i + "," + s;

                            if (context.handler != null) {
                                context.handler.sendEmptyMessage(7);
                            }
                        }

                        @Override
                        public void onSuccess()
                        {

                            if (context.handler != null) {
                                context.handler.sendEmptyMessage(7);
                            }
                        }
                    });

                    break;
                }
                // 逻辑，初始化，登录
                case 7: {

                    TIMUser timUser = new TIMUser();
                    timUser.setAccountType(helper.getAccountType());
                    timUser.setAppIdAt3rd(helper.getAppIdAt3rd());
                    timUser.setIdentifier(helper.getIdentifier());

                    // A login failure becomes message 2 with LOGIN, and success moves on to
                    // message 4.
                    TIMManager.getInstance()
                            .login(VCallContext.helper.getSdkAppId(), timUser, helper.getUserSig(), new
                                    TIMCallBack()
                                    {
                                        @Override
                                        public void onError(int i, String s)
                                        {
                                            String message = "login failed:" + i + "," + s;

                                            if (context.handler != null) {
                                                Message message2 = context.handler.obtainMessage(2, FailReason.LOGIN);
                                                context.handler.sendMessage(message2);
                                            }
                                        }

                                        @Override
                                        public void onSuccess()
                                        {
                                            if (context.handler != null) {
                                                context.handler.sendEmptyMessage(4);
                                            }
                                        }
                                    });

                    break;
                }
                case 8:

                    // Jobs are taken out under jobLock, and only when no start is in progress.
                    if (!context.connecting) {
                        synchronized (context.jobLock) {
                            while (context.startJobs.size() > 0) {
                                IStartCompleteJob job = context.startJobs.poll();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

    }
}
