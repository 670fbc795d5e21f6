/*
 * Voice-message bubble view: it inflates a right- or left-hand layout chosen by a side attribute.
 * bind fills it from a LetterChatInfo by parsing the voice message in extra1, showing the
 * duration, sizing the bubble from it and picking the background. A playing flag drives a frame
 * animation that setPlaying swaps in and out through a Handler. A red dot exists only when side is
 * 1.
 */
package com.cmcm.letter.view.chat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.letter.gallery.listener.OnRecyclerViewClickListener;
import com.cmcm.letter.message.rong.MessageTools;
import com.cmcm.shorts.R;

public class LetterChatAudioPlayView extends RelativeLayout implements
        View.OnClickListener, OnRecyclerViewClickListener {
    /**
     * Starts as the layout's own background and is replaced by a freshly loaded animation list
     * each time playback starts.
     */
    private AnimationDrawable animation;
    private ImageView animView;
    private RelativeLayout audioBox;
    private LetterChatInfo chatInfo;
    private Context context;
    private int duration;
    private String filePath;
    private ImageView failImage;
    /**
     * Bound to the looper of the thread that constructs the view; setPlaying posts its visual
     * changes here, so they apply on a later turn of that looper.
     */
    Handler handler = new Handler();
    /**
     * Both widths stay 0 until the first bind fills them from the display width, and are then kept
     * for the view's lifetime.
     */
    private int maxWidth = 0;
    private int minWidth = 0;
    private boolean playing = false;
    /**
     * 0 selects the right-hand layouts and drawables and any other value the left-hand ones, while
     * the red dot needs exactly 1.
     */
    private int side;
    private TextView timeText;
    private TextView redDot;
    private MessageTools.VoiceMsg voiceMsg;

    private void init(Context context, AttributeSet attributeSet) {
        if (attributeSet != null) {
            TypedArray obtainStyledAttributes = context.obtainStyledAttributes(
                    attributeSet, R.styleable.LetterChatAudioPlayView);
            // Attribute index 0 of the styleable array is read as an int defaulting to 0, and the
            // TypedArray is recycled right after.
            this.side = obtainStyledAttributes.getInt(0, 0);
            obtainStyledAttributes.recycle();
        } else {
            this.side = 0;
        }
        this.context = context;
        if (this.side == 0) {
            addView(View.inflate(this.context,
                    R.layout.letter_chat_view_right_audio, null),
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            addView(View.inflate(this.context, 
                    R.layout.letter_chat_view_left_audio, null),
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        findViews();
    }

    public LetterChatAudioPlayView(Context context) {
        super(context);
        this.init(context, null);
    }

    public LetterChatAudioPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs);
    }

    public LetterChatAudioPlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context, attrs);
    }

    private void findViews() {
        // For side 0 redDot stays null, so bind only touches it when side is 1.
        if (side == 1) {
            redDot = (TextView) findViewById(R.id.tv_audio_red_dot);
        }
        timeText = (TextView) findViewById(R.id.tv_audio_time);
        audioBox = (RelativeLayout) findViewById(R.id.rl_audio_box);
        animView = (ImageView) findViewById(R.id.iv_audio_anim);
        failImage = (ImageView) findViewById(R.id.chat_item_fail);
        // The cast requires the inflated layout to give iv_audio_anim an AnimationDrawable
        // background.
        animation = (AnimationDrawable) this.animView.getBackground();
    }

    private void setPlaying(final boolean isPlaying) {
        // A repeated bind with an unchanged state neither restarts nor resets a running animation.
        if (playing != isPlaying) {
            playing = isPlaying;
            this.handler.post(new Runnable() {
                public final void run() {
                    if (isPlaying) {
                        if (side == 0) {
                            animation = (AnimationDrawable) getResources()
                                    .getDrawable(
                                            R.drawable.audio_right_play_animlist);
                        } else {
                            animation = (AnimationDrawable) getResources()
                                    .getDrawable(
                                            R.drawable.audio_left_play_animlist);
                        }
                        animView.setBackground(animation);
                        animation.start();
                        return;
                    }
                    // Stopping uses whichever AnimationDrawable was set last and resets it to
                    // frame 0, then replaces the background with a static mipmap image for the
                    // side.
                    animation.stop();
                    animation.selectDrawable(0);
                    if (side == 0) {
                        animView.setBackgroundResource(R.mipmap.message_voice_me_1);
                    } else {
                        animView.setBackgroundResource(R.mipmap.message_voice_others_1);
                    }
                }
            });
        }
    }

    public final void bind(LetterChatInfo chatInfo, boolean isPlaying, boolean audioDisabled) {
        MessageTools.VoiceMsg parseVoiceMsg = MessageTools.parseVoiceMsg(chatInfo.extra1);
        this.chatInfo = chatInfo;
        this.voiceMsg = parseVoiceMsg;
        // The width formula below treats duration as seconds, and the text shows it followed by a
        // double quote, such as 15 for a value of 15.
        this.duration = parseVoiceMsg.duration;
        this.filePath = parseVoiceMsg.path;
        this.timeText.setText(this.duration + "\"");
        // Measured once: maxWidth is 60% of the display width and minWidth is 30% of maxWidth.
        if (this.maxWidth == 0) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((WindowManager) this.context.getSystemService("window"))
                    .getDefaultDisplay().getMetrics(displayMetrics);
            this.maxWidth = (int) (((float) displayMetrics.widthPixels) * 0.6f);
            this.minWidth = (int) (0.3f * ((float) this.maxWidth));
        }
        // Example on a 1080 px display: maxWidth is 648 and minWidth 194; a 30 s message gets 454
        // * 30 * 1000 / 60000 + 194 = 421 px, while a 90 s message computes 875 and is capped at
        // 648.
        ViewGroup.LayoutParams layoutParams = this.audioBox.getLayoutParams();
        // Width grows linearly with the duration, up to one minute
        layoutParams.width = Math.min(this.maxWidth, (this.maxWidth - this.minWidth) * this.duration * 1000 / 60000 + this.minWidth);
        this.audioBox.setLayoutParams(layoutParams);
        setPlaying(isPlaying);
        // Status 0 on side 1 shows the red dot, any other status on side 1 hides it, and side 0
        // has no dot.
        if (parseVoiceMsg.status == 0 && side == 1) {
            redDot.setVisibility(View.VISIBLE);
        } else if (side == 1) {
            redDot.setVisibility(GONE);
        }
        // audioDisabled picks the plain bubble background and false picks the selector variant.
        // Each is matched to side.
        if (audioDisabled) {
            if (side == 0) {
                audioBox.setBackgroundResource(R.drawable.bg_letterchat_audio_right);
                return;
            } else {
                audioBox.setBackgroundResource(R.drawable.bg_letterchat_audio_left);
                return;
            }
        } else if (side == 0) {
            audioBox.setBackgroundResource(R.drawable.bg_letterchat_audio_right_selector);
            return;
        } else {
            audioBox.setBackgroundResource(R.drawable.bg_letterchat_audio_left_selector);
            return;
        }
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public final void onItemClick(int i) {
    }

    /**
     * Both getters return views found in findViews; either is null if the inflated layout lacks
     * its id.
     */
    public ImageView getImageFail() {
        return this.failImage;
    }

    public RelativeLayout getAudioBox() {
        return this.audioBox;
    }
}
