/*
 * A vertical strip for jumping through a letter-indexed list. setLetterList builds one equally
 * weighted child per entry, always with a search icon first. Touches along the strip are mapped to
 * an entry and passed to the listener. DOWN and MOVE report the entry with isDown true; UP reports
 * it with isDown false and clears the background.
 */
package com.cmcm.letter.view.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;

import java.util.ArrayList;
import java.util.List;

public class IndexBar extends LinearLayout implements View.OnTouchListener {

	private List<String> mLetterList = new ArrayList<String>();
	private OnIndexChangedListener mOnIndexChangedListener;

	public interface OnIndexChangedListener {
		/**
		 * index is the touched entry, "1" standing for the search icon; isDown is false only for
		 * the report made when the finger lifts.
		 */
		public void onIndexChanged(String index, boolean isDown);
	}

	public void setOnIndexChangedListener(OnIndexChangedListener listener) {
		this.mOnIndexChangedListener = listener;
	}

	public void setLetterList(List<String> list) {
		mLetterList.clear();
		removeAllViews();
		// The search icon entry is prepended, so the list is never empty and selectIndexAt always
		// has an entry to return; any "1" in the caller's list is also shown as an icon.
		mLetterList.add("1");
		mLetterList.addAll(list);
		for (String letter : mLetterList) {
			if (letter.equals("1")) {
				ImageView searchImage = new ImageView(getContext());
				searchImage.setImageResource(R.drawable.icon_contact_search);
				LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, 0, 1.0f);
				searchImage.setLayoutParams(searchParams);
				addView(searchImage);
			} else {
				TextView textView = new TextView(getContext());
				textView.setText(letter);
				textView.setGravity(Gravity.CENTER);

				textView.setTextColor(BloodEyeApplication.getInstance()
						.getResources().getColor(R.color.replay_watch_count_color));
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
				textView.setLayoutParams(params);
				addView(textView);
			}
		}
	}

	public IndexBar(Context context) {
		this(context, null);
	}

	public IndexBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public IndexBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setOrientation(VERTICAL);
		setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			selectIndexAt(v, event);
			return true;
		case MotionEvent.ACTION_UP:
			setBackgroundColor(Color.TRANSPARENT);
			selectIndexAt(v, event);
			return true;
		case MotionEvent.ACTION_MOVE:
			selectIndexAt(v, event);
			return true;
		default:
			break;
		}
		// Other actions, such as CANCEL, fall through to the default handling and are not reported
		// to the listener.
		return super.onTouchEvent(event);
	}

	private void selectIndexAt(View child, MotionEvent event) {
		final int y = (int) event.getY();
		final int height = child.getHeight();
		// Maps y proportionally onto the entries: with 27 entries on a 540-pixel bar, y 100 gives
		// 100*27/540 = 5, the sixth entry; touches above or below the bar give out-of-range values
		// that are clamped to the first or last entry.
		int index = y * mLetterList.size() / height;

		String selectIndex;
		if (index < 0) {
			index = 0;
		} else if (index >= mLetterList.size()) {
			index = mLetterList.size() - 1;
		}
		selectIndex = mLetterList.get(index);
		boolean isDown = !(event.getAction() == MotionEvent.ACTION_UP);
		if (mOnIndexChangedListener != null) {
			mOnIndexChangedListener.onIndexChanged(selectIndex, isDown);
		}
	}
}
