/*
 * EditText whose underline changes stroke color when the view gains or loses focus. The underline
 * is a GradientDrawable layer inside a LayerDrawable background. Each constructor looks that layer
 * up once. Each focus change rewrites the layer's stroke, using a width from margin_1 and a color
 * chosen by focus state.
 */
package com.cmcm.battle;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.cmcm.shorts.R;

public class BattleEditTextView extends AppCompatEditText{

    private GradientDrawable lineDrawable;
    int focusColor;
    int unfocusColor;
    public BattleEditTextView(Context context) {
        super(context);
        initLineDrawable();
    }

    public BattleEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLineDrawable();
    }

    public BattleEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLineDrawable();
    }

    /**
     * The background must be a LayerDrawable; its battle_edit_line layer must be a
     * GradientDrawable. Otherwise a cast fails, or lineDrawable is null when the first focus
     * change arrives.
     */
    private void initLineDrawable(){
        LayerDrawable layerDrawable = (LayerDrawable)getBackground();
        lineDrawable = (GradientDrawable)layerDrawable.findDrawableByLayerId(R.id.battle_edit_line);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        setFocusChange(focused);
    }

    /**
     * focusColor and unfocusColor hold color resource ids, where 0 means unset. When unset,
     * focused falls back to transparent, which hides the line, and unfocused falls back to
     * white_alpha70. getDimension returns pixels, and the int cast truncates them: 1.5 becomes 1.
     */
    private void setFocusChange(boolean focused){
        int color;
        if(focused){
            if(focusColor != 0){
                color = getResources().getColor(focusColor);
            }else {
                color = getResources().getColor(R.color.transparent);
            }
        }else {
            if(unfocusColor != 0){
                color = getResources().getColor(unfocusColor);
            }else {
                color = getResources().getColor(R.color.white_alpha70);
            }
        }
        lineDrawable.setStroke((int)getResources().getDimension(R.dimen.margin_1),color);
    }

}
