/*
 * Reads the clipboard and takes the text between its first two '#' characters as a password. It
 * then makes two requests in a row. The first, MillionGetPassMessage, fetches a device pass. The
 * second, MillionCheckPassMessage, sends that pass with the password and is only built inside the
 * first request's callback, because it needs the pass. Its outcome is only reported as a
 * "shorts_newuser_life" tracking event, with action 1 for a reply of 200 and action 2 for anything
 * else.
 */
package com.cmcm.milliondance.presenter;

import android.text.TextUtils;

import com.cm.common.http.HttpManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.milliondance.msg.MillionCheckPassMessage;
import com.cmcm.milliondance.msg.MillionGetPassMessage;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.util.ClipboardUtils;

/**
 * 剪切板口令解析逻辑
 */
public class MillionClipboardCheckPresenter {


    public MillionClipboardCheckPresenter() {
    }

    /**
     * Returns silently, with no request and no event, when the clipboard is empty, has no '#', or
     * yields an empty password.
     */
    public final void checkClipboard() {
        String text = ClipboardUtils.getClipboardText();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // Cheap early exit before extractPassword, which would also return null for text without
        // '#'.
        if (!text.contains("#")) {
            return;
        }
        final String password = extractPassword(text);
        if (TextUtils.isEmpty(password)) {
            return;
        }
        MillionGetPassMessage msg = new MillionGetPassMessage(new AsyncActionCallback() {
            @Override
            public void onResult(int resultCode, Object resultData) {
                if (resultCode == 1
                        && resultData != null && resultData instanceof MillionGetPassMessage.GetPassResult) {
                    MillionGetPassMessage.GetPassResult resp = (MillionGetPassMessage.GetPassResult) resultData;
                    // An empty or null device pass ends the flow here, without a check request or
                    // a tracking event.
                    if (!TextUtils.isEmpty(resp.devicepass)) {
                        //Check pass valid
                        MillionCheckPassMessage checkMsg = new MillionCheckPassMessage(resp.devicepass, password,
                                new AsyncActionCallback() {
                                    @Override
                                    public void onResult(int resultCode, Object resultData) {
                                        BaseTracerImpl tracer;
                                        // Only an Integer result of exactly 200 counts as a valid
                                        // password. A failed request, a non-Integer result or any
                                        // other code is reported as action 2.
                                        if (resultCode == 1 &&
                                                resultData instanceof Integer) {
                                            if (((Integer)resultData).intValue() == 200 ) {

                                                tracer = new BaseTracerImpl("shorts_newuser_life");
                                                tracer.putInt("action", 1).report();


                                            } else {
                                                //口令不正确
                                                tracer = new BaseTracerImpl("shorts_newuser_life");
                                                tracer.putInt("action", 2).report();
                                            }
                                        } else {
                                            tracer = new BaseTracerImpl("shorts_newuser_life");
                                            tracer.putInt("action", 2).report();

                                        }
                                    }
                                });
                        HttpManager.getInstance().add(checkMsg);
                    }
                }
            }
        });

        HttpManager.getInstance().add(msg);
    }

    /**
     * Returns the text strictly between the first '#' and the next '#', or null when there is no
     * such pair. For example, "ab#xyz#cd" gives left 2 and right 6, so substring(3, 6) is "xyz".
     * "##x" gives "", which checkClipboard then rejects as empty.
     */
    private static String extractPassword(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        // Text of two characters or fewer cannot hold two '#' plus any content.
        if (text.length() <= 2) {
            return null;
        }
        int left = text.indexOf("#");
        if (left < 0) {
            return null;
        }
        // A first '#' in one of the last two positions leaves room for at most one more character.
        // "ab#c" has left 2 and length minus 2 equal to 2, so it returns null.
        if (left >= text.length() - 2) {
            return null;
        }
        int right = text.indexOf("#", left + 1);
        if (right < 0) {
            return null;
        }
        try {
            return text.substring(left + 1, right);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
