/*
 * A two-option gender picker that inflates a layout with an icon and two text toggles, female and
 * male, and keeps each toggle's state as a STATUS in that view's tag. Clicks and outside callers
 * both go through setGender, which repaints the checked toggle, the other toggle and the icon,
 * then rewrites the tags. getGender rebuilds the answer from those tags only. The look of
 * unselected parts comes from the current STYLE, so call setStyle before setGender. setStyle
 * repaints both texts and the icon as unselected but leaves the tags alone, so a gender set
 * earlier is still reported yet no longer shown.
 */
package com.cmcm.user.login.view.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmcm.shorts.R;

public class GenderSelectLayout extends LinearLayout {

    private TextView femaleText;
    private TextView maleText;
    private ImageView genderIcon;

    private OnClickGenderListener listener;

    private STYLE style = STYLE.GRAY;

    public GenderSelectLayout(Context context) {
        this(context, null);
    }

    public GenderSelectLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GenderSelectLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater mInflater = LayoutInflater.from(context);
        // With a null root the inflated view gets no layout params from its XML root, which is why
        // explicit MATCH_PARENT by WRAP_CONTENT params are set before addView.
        View view = mInflater.inflate(R.layout.layout_select_gender, null);

        genderIcon = view.findViewById(R.id.img_gender);
        genderIcon.setImageResource(R.drawable.sign_gender_secret);

        // female
        femaleText = view.findViewById(R.id.txt_female);
        femaleText.setBackgroundResource(R.drawable.bg_txt_gender_normal);
        femaleText.setTextColor(getResources().getColor(R.color.B3B4B3));
        // Both tags start UNCHECKED, so a fresh view reports SECRET from getGender until a toggle
        // is clicked or setGender is called.
        femaleText.setTag(STATUS.UNCHECKED);

        // male
        maleText = view.findViewById(R.id.txt_male);
        maleText.setBackgroundResource(R.drawable.bg_txt_gender_normal);
        maleText.setTextColor(getResources().getColor(R.color.B3B4B3));
        maleText.setTag(STATUS.UNCHECKED);

        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        addView(view);


        // Tapping a toggle that is already checked clears the choice. For example, female CHECKED
        // then a tap on female gives SECRET with both tags UNCHECKED. With male CHECKED, a tap on
        // female gives FEMALE and male becomes UNCHECKED.
        femaleText.setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Tags hold enum constants, so comparing with == matches the CHECKED
                        // instance itself.
                        if (femaleText.getTag() != null && femaleText.getTag() instanceof STATUS &&
                                femaleText.getTag() == STATUS.CHECKED) {
                            setGender(GENDER.SECRET);
                        } else {
                            setGender(GENDER.FEMALE);
                        }

                    }
                }
        );

        maleText.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (maleText.getTag() != null && maleText.getTag() instanceof STATUS
                                && maleText.getTag() == STATUS.CHECKED) {
                            setGender(GENDER.SECRET);
                        } else {
                            setGender(GENDER.MALE);
                        }
                    }
                }
        );
    }

    /**
     * Only WHITE and GRAY are handled. A null style is stored, but nothing is repainted, and later
     * setGender calls skip their style-dependent branches.
     */
    public void setStyle(STYLE style) {
        this.style = style;

        if (style == STYLE.WHITE) {
            genderIcon.setImageResource(R.drawable.sign_gender_secret_white);

            femaleText.setBackgroundResource(R.drawable.bg_txt_gender_normal_white);
            femaleText.setTextColor(getResources().getColor(R.color.white));

            maleText.setBackgroundResource(R.drawable.bg_txt_gender_normal_white);
            maleText.setTextColor(getResources().getColor(R.color.white));

        } else if (style == STYLE.GRAY) {
            genderIcon.setImageResource(R.drawable.sign_gender_secret);

            femaleText.setBackgroundResource(R.drawable.bg_txt_gender_normal);
            femaleText.setTextColor(getResources().getColor(R.color.B3B4B3));

            maleText.setBackgroundResource(R.drawable.bg_txt_gender_normal);
            maleText.setTextColor(getResources().getColor(R.color.B3B4B3));
        }
    }

    /**
     * Female is checked first, so it would win if both tags were CHECKED. setGender never leaves
     * both tags checked.
     */
    public GENDER getGender() {
        if (femaleText.getTag() != null && femaleText.getTag() instanceof STATUS &&
                femaleText.getTag() == STATUS.CHECKED)
            return GENDER.FEMALE;

        if (maleText.getTag() != null && maleText.getTag() instanceof STATUS && maleText.getTag() == STATUS.CHECKED) {
            return GENDER.MALE;
        }
        return GENDER.SECRET;
    }

    /**
     * The checked toggle gets the same background and color in every style. Only the icon and the
     * other toggle's look depend on style. Each branch ends by setting the tags, which is what
     * getGender reads. A null gender matches no branch and changes nothing.
     */
    public void setGender(GENDER gender) {
        if (gender == GENDER.MALE) {
            maleText.setBackgroundResource(R.drawable.bg_txt_gender_checked);
            maleText.setTextColor(getResources().getColor(R.color.ff42ff));
            maleText.setTag(STATUS.CHECKED);

            if (style == STYLE.WHITE) {
                genderIcon.setImageResource(R.drawable.sign_gender_male_white);

                femaleText.setBackgroundResource(R.drawable.bg_txt_gender_normal_white);
                femaleText.setTextColor(getResources().getColor(R.color.white));

            } else if (style == STYLE.GRAY) {
                genderIcon.setImageResource(R.drawable.sign_gender_male);

                femaleText.setBackgroundResource(R.drawable.bg_txt_gender_normal);
                femaleText.setTextColor(getResources().getColor(R.color.B3B4B3));
            }
            // Unchecking the other toggle here keeps at most one tag CHECKED.
            femaleText.setTag(STATUS.UNCHECKED);
        } else if (gender == GENDER.FEMALE) {
            femaleText.setBackgroundResource(R.drawable.bg_txt_gender_checked);
            femaleText.setTextColor(getResources().getColor(R.color.ff42ff));
            femaleText.setTag(STATUS.CHECKED);

            if (style == STYLE.WHITE) {
                genderIcon.setImageResource(R.drawable.sign_gender_female_white);

                maleText.setBackgroundResource(R.drawable.bg_txt_gender_normal_white);
                maleText.setTextColor(getResources().getColor(R.color.white));

            } else if (style == STYLE.GRAY) {
                genderIcon.setImageResource(R.drawable.sign_gender_female);

                maleText.setBackgroundResource(R.drawable.bg_txt_gender_normal);
                maleText.setTextColor(getResources().getColor(R.color.B3B4B3));
            }
            maleText.setTag(STATUS.UNCHECKED);
        } else if (gender == GENDER.SECRET) {
            if (style == STYLE.WHITE) {
                genderIcon.setImageResource(R.drawable.sign_gender_secret_white);

                maleText.setBackgroundResource(R.drawable.bg_txt_gender_normal_white);
                maleText.setTextColor(getResources().getColor(R.color.white));

                femaleText.setBackgroundResource(R.drawable.bg_txt_gender_normal_white);
                femaleText.setTextColor(getResources().getColor(R.color.white));

            } else if (style == STYLE.GRAY) {
                genderIcon.setImageResource(R.drawable.sign_gender_secret);

                maleText.setBackgroundResource(R.drawable.bg_txt_gender_normal);
                maleText.setTextColor(getResources().getColor(R.color.B3B4B3));

                femaleText.setBackgroundResource(R.drawable.bg_txt_gender_normal);
                femaleText.setTextColor(getResources().getColor(R.color.B3B4B3));
            }
            femaleText.setTag(STATUS.UNCHECKED);
            maleText.setTag(STATUS.UNCHECKED);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    public void setOnGenderClickListener(OnClickGenderListener listener) {
        this.listener = listener;
    }

    public interface OnClickGenderListener {

    }

    public enum GENDER {
        MALE,
        FEMALE,
        SECRET
    }

    /**
     * Values kept in the toggles' view tags, not in fields.
     */
    public enum STATUS {
        CHECKED,
        UNCHECKED
    }

    public enum STYLE {
        WHITE,
        GRAY
    }
}
