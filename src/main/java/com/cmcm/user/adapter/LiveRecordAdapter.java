/*
 * Binds videoList entries into item_live_record rows for a list view, showing cover, duration,
 * title, relative publish date, play count and a divider. Row taps go to the adapter's own
 * onClick, which hands the row's VideoDataInfo and any cover bitmap to callBack and reports a
 * tracer event chosen by pageType. On the ME page each row's delete button opens a confirm dialog.
 * On yes, the adapter asks the server to delete the video; on the main thread it then removes the
 * video from videoList, refreshes the list and tells deleteListener. Callers set videoList,
 * accountInfo, pageType and the listeners directly; getView reads accountInfo.nickName for every
 * row, so accountInfo must be set before the list is shown.
 */
package com.cmcm.user.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.shorts.utils.UTCTimeHelper;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.fra.LiveRecordFragment;
import com.cmcm.view.RoundRectImageView;
import com.ixvatra.security.util.MyAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 直播记录列表，或是小视频数列
 */
public class LiveRecordAdapter extends BaseAdapter implements
        View.OnClickListener {
    /**
     * Used as the inflater context and dialog owner, and cast to BaseActivity to show and hide the
     * loading indicator, so delete only works when it is a BaseActivity.
     */
    Activity activity = null;
    /**
     * 视频信息列表
     */
    public volatile List<VideoDataInfo> videoList = null;
    /**
     * 直播点播回调
     **/
    public LiveRecordFragment.LiveRecordCallBack callBack = null;
    /**
     * 主播信息
     */
    public AccountInfo accountInfo = null;
    /**
     * 页面类型，我的信息页或者主播信息页
     */
    public PageType pageType = PageType.ME;
    /**
     * 标记item删除的接口
     */
    public OnDeleteItemListener deleteListener;

    /**
     * Starts with an empty list, so getCount is 0 until callers add videos; getCount also treats a
     * null list as empty.
     */
    public LiveRecordAdapter(Activity actvity) {
        this.activity = actvity;
        videoList = new ArrayList<VideoDataInfo>();
    }

    @Override
    public int getCount() {
        if (videoList == null) {
            return 0;
        }
        return videoList.size();
    }

    /**
     * Returns null for every position, and getItemId returns 0; rows reach their data through
     * ViewHolder.info instead.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        ViewHolder holder;
        // A new row is inflated once and its child views are cached in a holder stored as the
        // row's tag; a recycled row gets its holder back from that tag.
        if (null == view) {
            holder = new ViewHolder();
            view = LayoutInflater.from(activity).inflate(
                    R.layout.item_live_record, null, false);
            holder.layoutRoot = view.findViewById(R.id.layout_item_live_record);
            // 视频封面图
            holder.videoCapture= (RoundRectImageView) view
                    .findViewById(R.id.img_video_capture);
            // 视频时长
            holder.timeView = (TextView) view.findViewById(R.id.txt_video_time);
            // 视频标题
            holder.titleView= (TextView) view.findViewById(R.id.txt_title);
            // 观看数量
            holder.reviewNumView = (TextView) view.findViewById(R.id.txt_review_num);
            //下划线
            holder.dividerView = (TextView) view.findViewById(R.id.divider);
            // 视频发布时间
            holder.publishTimeView = (TextView) view.findViewById(R.id.txt_publish_time);
            // 删除按钮
            holder.deleteButton = (ImageView) view.findViewById(R.id.img_delete);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // position must be below videoList.size(). holder.info is replaced on every bind so that a
        // tap on a recycled row reports the video it now shows.
        final VideoDataInfo info = this.videoList.get(position);
        holder.info = info;
        // 加载视频封面图
        holder.videoCapture.loadImage(info.captureUrl,
                R.drawable.bg_round_rect_img);
        // onClick reads this tag back to find the tapped row's info.
        holder.layoutRoot.setTag(holder);
        holder.layoutRoot.setOnClickListener(this);
        // 时间
        holder.timeView.setText(VideoDataInfo
                .formatDuration(info.videoTime));
        // 视频标题
        holder.titleView.setText(VideoDataInfo.getTitleOrDefault(
                activity, info.title, accountInfo.nickName));
        // 发布日期
        holder.publishTimeView.setText(UTCTimeHelper.getRelativeDate(info.startTick));
        // 播放量
        holder.reviewNumView.setText(String.valueOf(info.playCount));
        // 下划线
        LinearLayout.LayoutParams params = null;
        // Every row but the last gets a 1dp divider inset 8dp at the start; the last one spans the
        // full width. With 3 videos, positions 0 and 1 are inset and position 2 is not.
        if(position != videoList.size() - 1){
        	params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DimenUtils.dpToPx(1.0F));
        	params.setMarginStart(DimenUtils.dpToPx(8.0F));
        	holder.dividerView.setLayoutParams(params);
        } else {
        	params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DimenUtils.dpToPx(1.0F));
        	params.setMarginStart(0);
        	holder.dividerView.setLayoutParams(params);
        }

        // 当是我的直播记录时，有删除按钮,可以删除视频。
        // 当为主播信息页时，不显示删除按钮，也不会删除视频。
        if (this.pageType == PageType.ME) {
            // A fresh listener is attached on each bind so that it captures this bind's position.
            holder.deleteButton.setVisibility(View.VISIBLE);
            // 点击删除按钮，弹出对话框确认删除
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is built on each tap; its yes handler does the delete, and its
                    // cancel handler does nothing.
                    MyAlertDialog.Builder builder = new MyAlertDialog.Builder(activity);
                    builder.setMessage(R.string.confirm_delete_video_text);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((BaseActivity) activity).showLoading();
                            // The position was captured at bind time and the list may have shrunk
                            // since, so it is checked against the current size. If it is out of
                            // range, the loading indicator is hidden and no request is sent.
                            if (position < videoList.size()) {
                                final VideoDataInfo info = videoList.get(position);
                                // 向服务器提交删除请求
                                AccountActionUtil.deleteVideo(info.videoId,
                                        new AsyncActionCallback() {
                                            @Override
                                            public void onResult(final int result, Object obj) {
                                                // The list change, notifyDataSetChanged and the
                                                // toast are run through MainThreadHandler, on the
                                                // main thread.
                                                MainThreadHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Only result 1 counts as success; any other value
                                                        // shows the network error toast. Both paths end by
                                                        // hiding the loading indicator.
                                                        if (
                                                            // 删除成功
                                                                result == 1) {
                                                            // Removed by item rather than index because the list
                                                            // may have changed while the request was in flight.
                                                            if (videoList.remove(info)) {
                                                                // Refresh and notify happen only when remove found
                                                                // the item, so a video already gone from the list
                                                                // triggers neither.
                                                                notifyDataSetChanged();
                                                                if (deleteListener != null) {
                                                                    //通知item删除事件
                                                                    deleteListener.onItemDeleted();
                                                                }
                                                            }
                                                        } else {
                                                            Toast.makeText(activity, R.string.tips_network_error, Toast.LENGTH_SHORT).show();
                                                        }
                                                        //删除完成
                                                        ((BaseActivity) (activity)).hideLoading();
                                                    }
                                                });
                                            }
                                        });
                            } else {
                                ((BaseActivity) (activity)).hideLoading();
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.createAndShow(true);
                    // Reported each time the confirm dialog is shown, whichever button is then
                    // pressed.
                    BaseTracerImpl tracer = new BaseTracerImpl("shorts_40015");
                    tracer.report();
                }
            });
        } else {
            holder.deleteButton.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        // Only taps on the row root are handled; the adapter is that root's listener, set in
        // getView.
        switch (view.getId()) {
            // item的点击事件，
            case R.id.layout_item_live_record:
                ViewHolder holder = (ViewHolder) view.getTag();
                if (holder == null) {
                    break;
                }
                if (holder.info != null) {
                    VideoDataInfo info = holder.info;
                    // 找到截图
                    ImageView imgView = (ImageView) view
                            .findViewById(R.id.anchor_list_video_shot);
                    // The bitmap stays null when the row has no anchor_list_video_shot view or its
                    // drawable is not a BitmapDrawable; callBack then receives null.
                    Bitmap bitmap = null;
                    if (imgView != null && null != imgView.getDrawable()
                            && imgView.getDrawable() instanceof BitmapDrawable) {
                        bitmap = ((BitmapDrawable) imgView.getDrawable())
                                .getBitmap();
                    }
                    if (this.callBack != null) {
                        this.callBack.onRecordSelected(info, bitmap);
                    }
                }

                // The replay-click event name depends on the page. When pageType is neither ME nor
                // ANCHOR, nothing is reported, so tracer is never used while null.
                BaseTracerImpl tracer = null;
                // 增加点击回放计数
                if (pageType == PageType.ME) {
                    tracer = new BaseTracerImpl(
                            "shorts_40012");
                } else if (pageType == PageType.ANCHOR) {
                    tracer = new BaseTracerImpl(
                            "shorts_110008");
                } else {
                    break;
                }
                tracer.report();
                break;
            default:
                break;
        }
    }

    /**
     * 直播回放数据列表的页面类型 说明：
     * ME为我的页面处的直播回放
     * ANCHOR为主播页的直播回放
     */
    public enum PageType {
        /**
         * ME shows delete buttons and reports shorts_40012 on tap; ANCHOR hides them and reports
         * shorts_110008.
         */
        ME,
        ANCHOR,
    }

    /**
     * 对应每一个直播回放item里或是每一个小视频item里面的各种组件<br>
     * 视频封面图，时间，主题，日期
     */
    public static class ViewHolder {
        /**
         * Filled once when a row is inflated and kept as its tag; info is rebound on every
         * getView.
         */
        View layoutRoot;
        // 视频封面图
        RoundRectImageView videoCapture;
        // 视频时长
        TextView timeView;
        // 视频标题
        TextView titleView;
        // 观看数量
        TextView reviewNumView;
        //下划线
        TextView dividerView;
        // 视频发布时间
        TextView publishTimeView;
        // 删除按钮
        ImageView deleteButton;
        // 视频信息
        VideoDataInfo info;
    }

    /**
     * 标记item删除的接口
     */
    public interface OnDeleteItemListener {
        /**
         * 删除完成！
         */
        void onItemDeleted();
    }
}
