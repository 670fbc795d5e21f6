/*
 * Shows queued strings in a TextView one rendered line at a time. Callers add strings to
 * pendingTexts and call getTextAndDisplay. That method takes the next string, sets it, and on the
 * next pre-draw reads how many lines the layout produced. A one-line string moves straight on to
 * the next queued string. For longer text, each later line is shown alone at one-second intervals,
 * and the last of these resumes the queue. ready prevents a new string from starting while one is
 * still being stepped through.
 */
package com.torrovex.cmvideo.chat.translate.view;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 一行文本的控件，显示全部文本，多行的情况先截取，然后逐行显示
 * 用于翻译文本显示
 */
public class TranslateOneLineTextView extends TextView {

	/**
	 * Cleared while a string is being shown and set again only when that string finishes. A null
	 * layout or a zero line count leaves it false, and later calls then return early.
	 */
	boolean ready = true;
	int lineCount;
	public boolean stopped;
	public ArrayList<String> pendingTexts=new ArrayList<String>();
	public HashMap<String, Integer> textIndexMap=new HashMap<String, Integer>();

	public TranslateOneLineTextView(Context context) {
		super(context);
	}

	public TranslateOneLineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TranslateOneLineTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}




	public void getTextAndDisplay()
	{
		if (!ready || pendingTexts==null || pendingTexts.size()<=0) {
			return;
		}

		ready = false;

		String text=pendingTexts.remove(0);
		setText(text);
		getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// Removed first so the listener runs once per displayed string, not on every
				// frame.
				getViewTreeObserver().removeOnPreDrawListener(this);
				Layout layout = getLayout();
				String text = getText().toString();
				if (layout != null) {
					lineCount = layout.getLineCount();
					if(lineCount == 1) {
						ready = true;
						getTextAndDisplay();
					} else if (lineCount > 1) {
						for (int i = 1; i < lineCount; i++) {
							final int index = i;
							int start = layout.getLineStart(i);
							int end = layout.getLineEnd(i);
							final String lineText = text.substring(start, end);

							// stopped is checked only when scheduling. Runnables already posted
							// still run.
							if (!stopped) {
								postDelayed(new Runnable() {
									@Override
									public void run() {
										setText(lineText);

										if (index == lineCount - 1) {
											ready = true;
											getTextAndDisplay();
										}
									}
								}, 1000 * i);
							}
						}
					}
				}
				// Returning false cancels the current draw pass, so the full text is not drawn
				// before the lines are split out.
				return false;
			}
		});
	}
}
