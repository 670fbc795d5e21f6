package com.meicam.nvcheez.utils.timelineeditor;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cmcm.shorts.R;

import java.util.ArrayList;

/**
 * Horizontal timeline: a start padding followed by a relative layout that holds the time spans.
 * Widths are the duration in microseconds times pixels per microsecond.
 */
public class NvsTimelineEditor  extends RelativeLayout {
    private String TAG = "TimelineEditor";
    /**
     * Microseconds per second; all times in this class are in microseconds.
     */
    private static final float  TIMEBASE = 1000000;
    private Context m_context = null;

    private RelativeLayout m_timeSpanRelativeLayout = null;
    private LinearLayout   m_sequenceLinearLayout = null;

    private double    m_pixelPerMicrosecond = 0;
    private long m_timelineDuration = 0;
    private int    m_padding = 0;
    private int    m_startPadding = 0;
    private int    m_endPadding = 0;

    private ArrayList<NvsTimelineTimeSpan> m_timelineTimeSpanArray = null;

    public interface  OnScrollChangeListener{
        /**
         * @de 时间轴X坐标轴偏移（借口）
         * @desc Time axis X offset (interface)
         */
        void onScrollX( final long scrollWidth);
    }

    public interface OnTimeSpanTrimListener
    {
        /**
         * @de 拖动改变TimeSpan的起始时间和结束时间
         * @desc Drag to change the start time and end time of a time span
         * @param inPoint TimeSpan起点
         * @param outPoint TimeSpan终点
         */
        void onTrimDuration(long inPoint, long outPoint);
    }

    private NvsTimelineEditor.OnScrollChangeListener m_scrollchangeListener;
    private OnTimeSpanTrimListener m_timeSpanTrimListener;

    /**
     * 重载
     * @param context: 执行环境
     * @param attrs：属性信息
     */
    public NvsTimelineEditor(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        m_context = context;
        m_timeSpanRelativeLayout = new RelativeLayout(context);
        m_sequenceLinearLayout = new LinearLayout(context);
        m_sequenceLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        init();
    }

    /**
     * @de 设置时间轴起始位置的总体填充大小
     * @desc Set the overall fill size of the starting position of the timeline
     * @param startPadding 填充大小
     */
    public void setStartPadding(int startPadding) {
        // Read only when the sequence layout is first built, so set it before the first
        // addTimeSpan.
        this.m_startPadding = startPadding;
    }

    /**
     * @de 设置时间轴末尾位置的总体填充大小
     * @desc Set the overall padding size at the end of the timeline
     * @param endPadding 填充大小
     */
    public void setEndPadding(int endPadding) {
        this.m_endPadding = endPadding;
    }

    /**
     * @de 每微妙所代替的宽度
     * @desc Instead of width per microsecond
     * @param pixelPerMicrosecond 每微妙所代替的宽度
     */
    public void setPixelPerMicrosecond(double pixelPerMicrosecond) {
        // Layout params of spans already added are not recomputed when this changes.
        this.m_pixelPerMicrosecond = pixelPerMicrosecond;
    }

    /**
     * @desc Set the duration of the timeline, in microseconds
     * @param timelineDuration the timeline's duration
     */
    public void setTimelineDuration(long timelineDuration) {
        // Read when the sequence layout is first built and by each addTimeSpan, so set it before
        // the first addTimeSpan.
        this.m_timelineDuration = timelineDuration;
    }

    /**
     * @de 添加一个timespan
     * @desc add a timespan
     * @param inPoint timespan的起点位置
     * @param outPoint timespan的结束位置
     * @param trim timespan是否拖动
     */
    public NvsTimelineTimeSpan addTimeSpan(long inPoint, long outPoint, boolean trim)
    {
        // Returns null for empty or reversed ranges and for anything outside
        // 0..m_timelineDuration.
        if (inPoint >= outPoint)
            return null;
        if (inPoint < 0) {
            return null;
        }
        if (outPoint > m_timelineDuration) {
            return null;
        }

        // TimeSpan layout
        NvsTimelineTimeSpan timelineTimeSpan = new NvsTimelineTimeSpan(m_context);
        timelineTimeSpan.setInPoint(inPoint);
        timelineTimeSpan.setOutPoint(outPoint);
        timelineTimeSpan.setPixelPerMicrosecond(m_pixelPerMicrosecond);

        int handleWidth = timelineTimeSpan.getHandleWidth();
        // Full width is the sequence plus a handle on each side. For example, 10 s at 0.000108
        // px/µs is 1080 px, and two 30-px handles make 1140.
        final int maxLength = getSequenceWidth() + handleWidth * 2;
        timelineTimeSpan.setTotalWidth(maxLength);

        // Sequence layout
        addTimeSpanLayout(handleWidth);

        double timeSpanStart = inPoint * m_pixelPerMicrosecond;
        // The length covers the range plus both handles, rounded half up. For example, 2 s at
        // 0.000108 px/µs is 216 px, plus 60 gives 276.
        int timeSpanlength = (int)Math.floor((outPoint - inPoint) * m_pixelPerMicrosecond + handleWidth * 2 + 0.5);

        timeSpanStart = Math.floor(timeSpanStart + 0.5);
        RelativeLayout.LayoutParams params  = new RelativeLayout.LayoutParams(timeSpanlength, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Left margin, span length and right margin always add up to maxLength.
        int rightMarginLength = maxLength - ((int)timeSpanStart + timeSpanlength);
        params.setMargins((int)timeSpanStart, -1, rightMarginLength, 0);
        timelineTimeSpan.setLayoutParams(params);

        final View viewLeftMargin = new View(m_context);
        int colorOfCatColor = ContextCompat.getColor(m_context, R.color.nv_colorTranslucent);
        viewLeftMargin.setBackgroundColor(colorOfCatColor);
        RelativeLayout.LayoutParams paramsLeftMargin  = new RelativeLayout.LayoutParams(0, RelativeLayout.LayoutParams.MATCH_PARENT);
        paramsLeftMargin.addRule(ALIGN_PARENT_LEFT);
        // The left shade view starts 0 wide; onChange resizes it.
        paramsLeftMargin.setMargins(0, 0, maxLength, 0);
        m_timeSpanRelativeLayout.addView(viewLeftMargin, paramsLeftMargin);

        final View viewRightMargin = new View(m_context);
        viewRightMargin.setBackgroundColor(colorOfCatColor);
        RelativeLayout.LayoutParams paramsRightMargin  = new RelativeLayout.LayoutParams(rightMarginLength, RelativeLayout.LayoutParams.MATCH_PARENT);
        paramsRightMargin.addRule(ALIGN_PARENT_RIGHT);
        paramsRightMargin.setMargins((int)timeSpanStart + timeSpanlength, 0, 0, 0);
        m_timeSpanRelativeLayout.addView(viewRightMargin, paramsRightMargin);

        // Keeps the two shade views over the area outside the span whenever it changes. The left
        // one is leftMargin wide, and the right one runs from leftMargin + rightMargin to
        // maxLength.
        timelineTimeSpan.setMarginChangeListener(new NvsTimelineTimeSpan.OnMarginChangeListener() {
            @Override
            public void onChange(int leftMargin, int rightMargin) {
                RelativeLayout.LayoutParams paramsLeftMargin  = (RelativeLayout.LayoutParams)viewLeftMargin.getLayoutParams();
                paramsLeftMargin.width = leftMargin;
                paramsLeftMargin.setMargins(0, 0, maxLength - leftMargin, 0);
                viewLeftMargin.setLayoutParams(paramsLeftMargin);

                RelativeLayout.LayoutParams paramsRightMargin  = (RelativeLayout.LayoutParams) viewRightMargin.getLayoutParams();
                paramsRightMargin.width = maxLength - (leftMargin + rightMargin);
                paramsRightMargin.setMargins(leftMargin + rightMargin, 0, 0, 0);
                viewRightMargin.setLayoutParams(paramsRightMargin);
            }
        });
        if (trim) {
            // The cursor sits inside the handles: one handle width further right and two handle
            // widths shorter than the span.
            timelineTimeSpan.addSpanCursor((int) timeSpanStart + handleWidth, timeSpanlength - handleWidth * 2, trim);
        }
        // Added after the shade views, so it draws above them.
        m_timeSpanRelativeLayout.addView(timelineTimeSpan);

        m_timelineTimeSpanArray.add(timelineTimeSpan);

        return timelineTimeSpan;
    }

    /**
     * @de 时间轴的总宽度
     * @desc Total width of the timeline
     */
    public int getSequenceWidth()
    {
        // Rounds half up. For example, 10,000,000 µs at 0.000108 px/µs gives 1080 px.
        return (int)Math.floor(m_timelineDuration * m_pixelPerMicrosecond + 0.5);
    }

    /**
     * @de 删除所有的timespan
     * @desc delete all timespan
     */
    public void deleteAllTimeSpan()
    {
        // The shade views share this layout, so they go with the spans; the sequence layout itself
        // stays attached.
        if (m_timeSpanRelativeLayout.getChildCount() > 0) {
            m_timeSpanRelativeLayout.removeAllViews();
        }
        if (m_timelineTimeSpanArray.size() > 0) {
            m_timelineTimeSpanArray.clear();
        }
    }

    /**
     * @de 添加时间轴布局
     * @desc add the sequence layout
     * @param handleWidth timespan的拖动控件的宽度
     */
    private void addTimeSpanLayout(int handleWidth)
    {
        // Built only once, on the first addTimeSpan. Later calls reuse it, so the padding and
        // handle width of the first call stay in effect.
        if (m_sequenceLinearLayout.getParent() != null) {
            return;
        }

        // One handle width less padding lets the left handle sit inside the padding, so time zero
        // lines up with m_startPadding.
        addPadding(m_startPadding - handleWidth);
        int sequenceLength = (int)Math.floor(m_timelineDuration * m_pixelPerMicrosecond + 0.5) + handleWidth * 2;
        LinearLayout.LayoutParams paramsTimeSpanLayout  = new LinearLayout.LayoutParams(sequenceLength, LinearLayout.LayoutParams.MATCH_PARENT);
        m_sequenceLinearLayout.addView(m_timeSpanRelativeLayout, paramsTimeSpanLayout);
        LinearLayout.LayoutParams paramsLayout  = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        addView(m_sequenceLinearLayout, paramsLayout);
    }

    /**
     * @de 移除所有布局
     * @desc remove all layouts
     */
    private void removeAllLayout()
    {
        deleteAllTimeSpan();

        if (m_sequenceLinearLayout.getChildCount() > 0) {
            m_sequenceLinearLayout.removeAllViews();
        }

        if (getChildCount() > 0) {
            removeAllViews();
        }
    }

    /**
     * @de 时间轴X坐标轴偏移（借口）
     * @desc Time axis X offset (interface)
     * @param listener 时间轴X轴偏移
     */
    public void setOnScrollListener(NvsTimelineEditor.OnScrollChangeListener listener){
        m_scrollchangeListener = listener;
    }

    public void setOnTimeSpanTrimListener(OnTimeSpanTrimListener listener){
        m_timeSpanTrimListener = listener;
    }

    /**
     * @de 初始化
     * @desc initialization
     */
    private void init()
    {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        // Integer division first, then one tenth of the screen width per second. For example, 1080
        // px gives 108 px/s, which is 0.000108 px/µs.
        m_pixelPerMicrosecond = (width / 10)/  TIMEBASE;
        m_padding = (int)Math.floor(width / 2 + 0.5);

        m_timelineTimeSpanArray = new ArrayList<>();
    }

    /**
     * @de 添加填充布局
     * @desc add a padding layout
     */
    private void addPadding(int width)
    {
        LinearLayout.LayoutParams params  = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout paddingLayout = new LinearLayout(m_context);
        m_sequenceLinearLayout.addView(paddingLayout, params);
    }
}
