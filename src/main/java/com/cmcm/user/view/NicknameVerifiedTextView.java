/*
 * A single-line text view showing a nickname followed by a verification icon on the right when the
 * stored verified value counts as verified. Every setter stores its value and then calls refresh,
 * so the text and icon always match the fields. XML attributes can override the icon size and
 * padding; the code-only constructor keeps the field defaults.
 */
package com.cmcm.user.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountInfo;

public class NicknameVerifiedTextView extends AppCompatTextView {

    private Context context;
    private TypedArray attributes;
    /**
     * These defaults of 12 dp and 2 dp apply only to the single-argument constructor. The
     * attribute constructor replaces them with styled values that default to 16 dp and 6 dp.
     */
    private int imageSize = DimenUtils.dpToPx(12);
    private int space = DimenUtils.dpToPx(2);
    private CharSequence nickname = "";
    private int verified = 0;

    public NicknameVerifiedTextView(Context context) {
        super(context);
        this.context = context;
        refresh();
    }

    public NicknameVerifiedTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        attributes = this.context.obtainStyledAttributes(attrs, R.styleable.NicknameVerifiedTextView);
        // Attribute index 0 is the icon size and index 1 is the gap between text and icon, both
        // read in pixels.
        imageSize = (int) attributes.getDimension(0,
                DimenUtils.dpToPx(16));
        space =
                (int) attributes.getDimension(1, DimenUtils.dpToPx(6));
        attributes.recycle();
        refresh();
    }

    private void refresh() {
        setText(nickname);
        setSingleLine();
        if (AccountInfo.isVerified(verified)) {
            Drawable drawable = getResources().getDrawable(AccountInfo.getVerifiedIcon(verified));
            // setCompoundDrawables uses the drawable's bounds as they are, so the bounds must be
            // set here to draw the icon as an imageSize square.
            drawable.setBounds(0, 0, imageSize, imageSize);
            setCompoundDrawablePadding(space);
            setCompoundDrawables(null, null, drawable, null);
        } else {
            // Unverified values clear every compound drawable, so an icon left from an earlier
            // verified value disappears.
            setCompoundDrawables(null, null, null, null);
        }
    }

    public int getImageSize() {
        return imageSize;
    }

    public void setImageSize(int imageSize) {
        this.imageSize = imageSize;
        refresh();
    }

    public int getSpace() {
        return space;
    }

    public void setSpace(int space) {
        this.space = space;
        refresh();
    }

    public CharSequence getNickname() {
        return nickname;
    }

    public void setNickname(CharSequence nickname) {
        this.nickname = nickname;
        refresh();
    }

    public int getVerified() {
        return verified;
    }

    public void setVerified(int verified) {
        this.verified = verified;
        refresh();
    }
}
