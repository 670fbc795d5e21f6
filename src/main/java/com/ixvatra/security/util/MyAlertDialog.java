/*
 * Builds and lays out a custom alert dialog on top of a shared MyAlertController. Builder collects
 * settings in an AlertParams, and create() copies them into a new dialog's controller, building a
 * list view and adapter when items, a cursor or an adapter were given. onCreate, which runs when
 * the dialog is first shown, reads those controller fields to size the window, pick the message
 * container, and show or hide the buttons, title, custom view and divider. show() can then cap the
 * dialog's height, and key events reach the message scroll view before the dialog's own handling.
 */
package com.ixvatra.security.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.cmcm.shorts.R;

public class MyAlertDialog extends Dialog implements DialogInterface {
	/**
	 * Holds every setting and view reference the dialog uses; Builder.create fills it before show,
	 * and onCreate reads it, so setters on it only take effect if called before the first show.
	 */
	public MyAlertController controller;

	/**
	 * Keeps the platform dialog title and the controller's title in step, so the custom title view
	 * shows the same text.
	 */
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		controller.setTitle(title);
	}

	/**
	 * The controller is built here with this dialog's window, before onCreate, so Builder.create
	 * can fill it right after construction.
	 */
	protected MyAlertDialog(Context context, int theme) {
		super(context, theme);
		controller = new MyAlertController(context, this, getWindow());
	}

	protected void onCreate(Bundle savedInstanceState) {
		LinearLayout.LayoutParams params;
		super.onCreate(savedInstanceState);
		MyAlertController controller = this.controller;
		Window window = controller.window;
		int canTextInput = 0;
		// Window features must be requested before setContentView below, or the platform throws.
		window.requestFeature(1);
		if (controller.customView != null && MyAlertController.canTextInput(controller.customView)) {
			canTextInput = 1;
		}
		// keep the input method away unless the custom view takes text input
		if (canTextInput == 0) {
			controller.window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		}
		controller.window.setContentView(R.layout.my_alert_dialog);
		DisplayMetrics dm = new DisplayMetrics();
		// Display metrics drive the width: density turns dp into pixels, and the pixel size picks
		// the small-screen case.
		controller.window.getWindowManager().getDefaultDisplay().getMetrics(dm);
		float screen_densityDpi = dm.density;
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		android.view.WindowManager.LayoutParams params1 = controller.window.getAttributes();
		// A positive horizontal margin wins: on a 1080 px wide screen with margin 40 the width is
		// 1080 - 80 = 1000 px. Screens at most 240 px wide or 320 px tall use the full width;
		// otherwise the width is 288 dp, e.g. 576 px at density 2.0.
		if (controller.horizontalMargin > 0) {
			params1.width = screenWidth - (controller.horizontalMargin * 2);
		} else if (screenWidth <= 240 || screenHeight <= 320) {
			params1.width = screenWidth;
		} else {
			params1.width = (int) (288.0f * screen_densityDpi);
		}
		params1.gravity = controller.gravity;
		params1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		// The bottom margin is only applied when the panel's layout params support margins; other
		// params leave it unchanged.
		if (controller.bottomMargin > 0) {
			View parentPanel = controller.window.findViewById(com.cm.crash.R.id.parentPanel);
			android.view.ViewGroup.LayoutParams layoutParams = parentPanel.getLayoutParams();
			if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
				((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin = controller.bottomMargin;
				parentPanel.setLayoutParams(layoutParams);
			}
		}
		controller.window.setAttributes(params1);
		controller.window.setBackgroundDrawableResource(R.drawable.dialog_trans_piece);
		LinearLayout contentPanel = (LinearLayout) controller.window.findViewById(com.cm.crash.R.id.contentPanel);
		int i = com.cm.crash.R.id.scrollView;
		int horizontalModeScrollViewId = R.id.scrollView2;
		// The layout holds two message containers, and horizontalMessage decides which one is
		// visible; i is reused as the chosen container id.
		if (controller.horizontalMessage) {
			controller.window.findViewById(i).setVisibility(View.GONE);
			controller.window.findViewById(horizontalModeScrollViewId).setVisibility(View.VISIBLE);
		} else {
			controller.window.findViewById(horizontalModeScrollViewId).setVisibility(View.GONE);
			controller.window.findViewById(i).setVisibility(View.VISIBLE);
		}
		Drawable background;
		if (controller.horizontalMessage) {
			i = horizontalModeScrollViewId;
		}
		controller.scrollView = (ScrollView) controller.window.findViewById(i);
		controller.scrollView.setFocusable(false);
		// The global layout listener is attached to whichever scroll view was chosen, and it is
		// that same view that onKeyDown and onKeyUp feed keys to.
		controller.scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new MyAlertController.ScrollViewLayoutListener(controller));
		controller.horizontalScrollView = (HorizontalScrollView) controller.window.findViewById(R.id.horizontalScrollView);
		controller.horizontalScrollView.setFocusable(false);
		if (controller.horizontalMessage) {
			i = R.id.message2;
		} else {
			i = com.cm.crash.R.id.message;
		}
		// The message view id follows the same horizontal or vertical choice; if the layout lacks
		// it, the whole message block is skipped.
		controller.messageView = (TextView) controller.window.findViewById(i);
		if (controller.messageView != null) {
			if (controller.message != null) {
				controller.messageView.setText(controller.message);
				View messageContainer;
				if (controller.horizontalMessage) {
					messageContainer = controller.window.findViewById(R.id.horizontalScrollView);
				} else {
					messageContainer = controller.window.findViewById(com.cm.crash.R.id.scrollView);
				}
				// With a message set, the container's background is cleared.
				messageContainer.setBackgroundDrawable(null);
			} else {
				// Without a message, the message view is hidden and detached; in horizontal mode
				// its horizontal scroll wrapper is removed too.
				controller.messageView.setVisibility(View.GONE);
				if (controller.horizontalMessage) {
					controller.horizontalScrollView.removeView(controller.messageView);
					controller.scrollView.removeView(controller.horizontalScrollView);
				} else {
					controller.scrollView.removeView(controller.messageView);
				}
				// A list takes over the message area: it inherits the scroll container's
				// background, replaces that container in contentPanel, and contentPanel gets zero
				// height with weight 1 so it fills the leftover space.
				if (controller.listView != null) {
					if (controller.horizontalMessage) {
						background = controller.horizontalScrollView.getBackground();
					} else {
						background = controller.scrollView.getBackground();
					}
					controller.listView.setBackgroundDrawable(background);
					View scrollView;
					if (controller.horizontalMessage) {
						scrollView = controller.window.findViewById(horizontalModeScrollViewId);
					} else {
						scrollView = controller.window.findViewById(com.cm.crash.R.id.scrollView);
					}
					contentPanel.removeView(scrollView);
					contentPanel.addView(controller.listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					contentPanel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
				} else {
					// With neither message nor list, the content panel is hidden, and the divider
					// goes too when the custom panel is currently gone.
					contentPanel.setVisibility(View.GONE);
					if (controller.window.findViewById(com.cm.crash.R.id.customPanel).getVisibility() == View.GONE) {
						controller.window.findViewById(R.id.centerPanel_dotted_split_line_color).setVisibility(View.GONE);
					}
				}
			}
		}
		// Bit mask of visible buttons: 1 positive, 2 negative, 4 neutral. An empty or null label
		// hides its button and adds no bit.
		int whichButtons = 0;
		controller.buttonPositive = (Button) controller.window.findViewById(R.id.button1);
		controller.buttonPositive.setOnClickListener(controller.buttonHandler);
		if (TextUtils.isEmpty(controller.buttonPositiveText)) {
			controller.buttonPositive.setVisibility(View.GONE);
		} else {
			controller.buttonPositive.setText(controller.buttonPositiveText);
			controller.buttonPositive.setVisibility(View.VISIBLE);
			whichButtons = 1;
		}
		controller.buttonNegative = (Button) controller.window.findViewById(R.id.button2);
		controller.buttonNegative.setOnClickListener(controller.buttonHandler);
		if (TextUtils.isEmpty(controller.buttonNegativeText)) {
			controller.buttonNegative.setVisibility(View.GONE);
		} else {
			controller.buttonNegative.setText(controller.buttonNegativeText);
			controller.buttonNegative.setVisibility(View.VISIBLE);
			whichButtons |= 2;
		}
		controller.buttonNeutral = (Button) controller.window.findViewById(R.id.button3);
		controller.buttonNeutral.setOnClickListener(controller.buttonHandler);
		if (TextUtils.isEmpty(controller.buttonNeutralText)) {
			controller.buttonNeutral.setVisibility(View.GONE);
		} else {
			controller.buttonNeutral.setText(controller.buttonNeutralText);
			controller.buttonNeutral.setVisibility(View.VISIBLE);
			whichButtons |= 4;
		}
		// a lone button gets the single-button layout
		if (whichButtons == 1) {
			controller.setSingleButton(controller.buttonPositive);
		} else if (whichButtons == 2) {
			controller.setSingleButton(controller.buttonNegative);
		} else if (whichButtons == 4) {
			controller.setSingleButton(controller.buttonNeutral);
		}
		View buttonPanel = controller.window.findViewById(com.cm.crash.R.id.buttonPanel);
		// With no button text at all the whole button bar is hidden.
		if (whichButtons == 0) {
			buttonPanel.setVisibility(View.GONE);
		}
		controller.topPanel = (LinearLayout) controller.window.findViewById(com.cm.crash.R.id.topPanel);
		boolean hasTitle = false;
		LinearLayout.LayoutParams titleParams;
		// A custom title view replaces the built-in title template; otherwise the title panel
		// shows only when the title text is non-empty.
		if (controller.customTitleView != null) {
			hasTitle = true;
			titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			controller.topPanel.addView(controller.customTitleView, titleParams);
			controller.window.findViewById(com.cm.crash.R.id.title_template).setVisibility(View.GONE);
		} else {
			if (!TextUtils.isEmpty(controller.title)) {
				hasTitle = true;
			} else {
				hasTitle = false;
			}
			if (!hasTitle) {
				controller.window.findViewById(com.cm.crash.R.id.title_template).setVisibility(View.GONE);
				controller.topPanel.setVisibility(View.GONE);
			} else {
				controller.titleView = (TextView) controller.window.findViewById(com.cm.crash.R.id.alertTitle);
				controller.titleView.setText(controller.title);
				// The second title line stays in its default state unless title2 has text.
				if (!TextUtils.isEmpty(controller.title2)) {
					controller.title2View = (TextView) controller.window.findViewById(R.id.alertTitle2);
					controller.title2View.setVisibility(View.VISIBLE);
					controller.title2View.setText(controller.title2);
				}
				// Logo views are looked up before setLogo so it has views to act on.
				controller.logo1 = controller.window.findViewById(R.id.logo1);
				controller.logo2 = controller.window.findViewById(R.id.logo2);
				controller.setLogo(controller.logo);
				hasTitle = true;
			}
		}
		if (controller.customView != null) {
			FrameLayout customPanel = (FrameLayout) controller.window.findViewById(com.cm.crash.R.id.customPanel);
			customPanel.setVisibility(View.VISIBLE);
			// The divider above the custom panel shows only when a title is shown.
			if (hasTitle) {
				controller.window.findViewById(R.id.centerPanel_dotted_split_line_color).setVisibility(View.VISIBLE);
			} else {
				controller.window.findViewById(R.id.centerPanel_dotted_split_line_color).setVisibility(View.GONE);
			}
			if (controller.transparentBackground) {
				controller.window.findViewById(com.cm.crash.R.id.parentPanel).setBackgroundColor(controller.window.getContext().getResources().getColor(android.R.color.transparent));
			}
			View view = controller.customView;
			LinearLayout custom = (LinearLayout) controller.window.findViewById(R.id.custom_view);
			// noCustomPadding clears padding first, but explicit view spacing set afterwards
			// overrides it, as setViewWithoutPadding does with zeros.
			if (controller.noCustomPadding) {
				custom.setPadding(0, 0, 0, 0);
			}
			params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			params.gravity = Gravity.CENTER;
			custom.addView(view, params);
			if (controller.viewSpacingSpecified) {
				custom.setPadding(controller.viewSpacingLeft, controller.viewSpacingTop, controller.viewSpacingRight, controller.viewSpacingBottom);
			}
			// When a list and a custom view are both present, the custom panel's weight drops to 0
			// so the list keeps the spare height.
			if (controller.listView != null) {
				((LinearLayout.LayoutParams) customPanel.getLayoutParams()).weight = 0.0f;
			}
		} else {
			// With no custom view, the divider is hidden only if the content panel is also gone.
			controller.window.findViewById(com.cm.crash.R.id.customPanel).setVisibility(View.GONE);
			if (controller.window.findViewById(com.cm.crash.R.id.contentPanel).getVisibility() == View.GONE) {
				controller.window.findViewById(R.id.centerPanel_dotted_split_line_color).setVisibility(View.GONE);
			}
		}
		// Runs after the custom view padding, so these paddings of 18 dp sides and 16 dp bottom
		// replace any set above; the divider is hidden as well.
		if (controller.extraContentPadding) {
			int padding = DimenUtils.dpToPx(18.0f);
			int paddingBottom = DimenUtils.dpToPx(16.0f);
			controller.window.findViewById(R.id.custom_view).setPadding(padding, 0, padding, paddingBottom);
			controller.window.findViewById(com.cm.crash.R.id.contentPanel).setPadding(padding, 0, padding, paddingBottom);
			controller.window.findViewById(R.id.centerPanel_dotted_split_line_color).setVisibility(View.GONE);
		}
		// The adapter is attached only now that the list is in the window; a negative checkedItem
		// means no preset checked row.
		if (!(controller.listView == null || controller.adapter == null)) {
			controller.listView.setAdapter(controller.adapter);
			if (controller.checkedItem >= 0) {
				controller.listView.setItemChecked(controller.checkedItem, true);
				controller.listView.setSelection(controller.checkedItem);
			}
		}
		// Runs last, so it hides the divider even where an earlier step made it visible.
		if (controller.hideSplitLine) {
			controller.window.findViewById(R.id.centerPanel_dotted_split_line_color).setVisibility(View.GONE);
		}
	}

	/**
	 * The message scroll view gets the key first, for example to scroll; only keys it does not
	 * consume fall through to the dialog's default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		MyAlertController controller = this.controller;
		if (controller.scrollView != null && controller.scrollView.executeKeyEvent(event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		MyAlertController controller = this.controller;
		if (controller.scrollView != null && controller.scrollView.executeKeyEvent(event)) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * The height cap runs after super.show(), only for an Activity context with a known display
	 * height, and only when the controller's dialog interface is a Dialog.
	 */
	public void show() {
		super.show();
		MyAlertController controller = this.controller;
		if (controller.limitMaxHeight && (controller.context instanceof Activity)) {
			Display d;
			WindowManager windowManager = ((Activity) controller.context).getWindowManager();
			int height = 0;
			if (!(windowManager == null || (d = windowManager.getDefaultDisplay()) == null)) {
				height = d.getHeight();
			}
			if (height > 0 && controller.dialogInterface != null) {
				if (controller.dialogInterface instanceof Dialog) {
					Window window = ((Dialog) controller.dialogInterface).getWindow();
					// cap the dialog at 60% of the screen height
					int maxHeight = (height * 6) / 10;
					Handler handler = new MyAlertController.MaxHeightHandler(controller);
					// The message carries the limit as arg1 and the window as obj for the handler
					// to use.
					handler.sendMessage(handler.obtainMessage(0, maxHeight, 0, window));
				}
			}
		}
	}

	/**
	 * Must be called before the first show, because onCreate copies the controller's gravity into
	 * the window attributes then.
	 */
	public final void setBottomGravity() {
		this.controller.gravity = Gravity.BOTTOM;
	}

	public static class Builder {
		private int theme;
		public final MyAlertController.AlertParams params;

		/**
		 * Uses the AliDialog style when no theme is given.
		 */
		public Builder(Context context) {
			this(context, R.style.AliDialog);
		}

		public Builder(Context context, int theme) {
			this.params = new MyAlertController.AlertParams(context);
			this.theme = theme;
		}

		public final Builder setTitle(int titleId) {
			this.params.title = this.params.context.getText(titleId);
			return this;
		}

		public final Builder setTitle(CharSequence title) {
			this.params.title = title;
			return this;
		}

		public final Builder setMessage(int messageId) {
			this.params.message = this.params.context.getText(messageId);
			return this;
		}

		public final Builder setMessage(CharSequence message) {
			this.params.message = message;
			return this;
		}

		/**
		 * The resource overloads resolve text through the params' context right away, so later
		 * resource changes do not affect it.
		 */
		public final Builder setPositiveButton(int textId, OnClickListener listener) {
			this.params.positiveButtonText = this.params.context.getText(textId);
			this.params.positiveButtonListener = listener;
			return this;
		}

		public final Builder setPositiveButton(CharSequence text, OnClickListener listener) {
			this.params.positiveButtonText = text;
			this.params.positiveButtonListener = listener;
			return this;
		}

		public final Builder setNegativeButton(int textId, OnClickListener listener) {
			this.params.negativeButtonText = this.params.context.getText(textId);
			this.params.negativeButtonListener = listener;
			return this;
		}

		public final Builder setNegativeButton(CharSequence text, OnClickListener listener) {
			this.params.negativeButtonText = text;
			this.params.negativeButtonListener = listener;
			return this;
		}

		public final Builder setCancelable(boolean cancelable) {
			this.params.cancelable = cancelable;
			return this;
		}

		/**
		 * Clears any spacing set before, so the custom view keeps the panel's own padding.
		 */
		public final Builder setView(View view) {
			this.params.view = view;
			this.params.viewSpacingSpecified = false;
			return this;
		}

		/**
		 * The transparent flag only takes effect in onCreate when a custom view is present.
		 */
		public final Builder setTransparentView(View view) {
			this.params.view = view;
			this.params.viewSpacingSpecified = false;
			this.params.transparentBackground = true;
			return this;
		}

		/**
		 * Marks spacing as set with all four sides zero, so onCreate sets the custom container's
		 * padding to zero.
		 */
		public final Builder setViewWithoutPadding(View view) {
			this.params.view = view;
			this.params.viewSpacingSpecified = true;
			this.params.viewSpacingLeft = 0;
			this.params.viewSpacingTop = 0;
			this.params.viewSpacingRight = 0;
			this.params.viewSpacingBottom = 0;
			return this;
		}

		public final MyAlertDialog create() {
			MyAlertDialog dialog = new MyAlertDialog(this.params.context, this.theme);
			MyAlertController.AlertParams p = this.params;
			MyAlertController controller = dialog.controller;
			// A custom title view suppresses the text title, second title and logo settings
			// entirely.
			if (p.customTitleView != null) {
				controller.customTitleView = p.customTitleView;
			} else {
				if (p.title != null) {
					controller.setTitle(p.title);
				}
				if (p.title2 != null) {
					controller.title2 = p.title2;
					// The null checks on views cover the case where they already exist; otherwise
					// onCreate applies the stored values.
					if (controller.title2View != null) {
						controller.title2View.setVisibility(View.VISIBLE);
						controller.title2View.setText(p.title2);
					}
				}
				controller.setLogo(p.logo);
			}
			controller.extraContentPadding = p.extraContentPadding;
			controller.negativeButtonEnabled = p.negativeButtonEnabled;
			if (controller.buttonNegative != null) {
				int color;
				// The negative button's text color reflects the enabled flag: normal color when
				// enabled, disabled color otherwise.
				if (controller.negativeButtonEnabled) {
					color = R.color.dialog_text_normal;
				} else {
					color = R.color.dialog_text_disable;
				}
				controller.buttonNegative.setTextColor(controller.context.getResources().getColor(color));
			}
			if (p.message != null) {
				controller.message = p.message;
				if (controller.messageView != null) {
					controller.messageView.setText(p.message);
				}
			}
			if (p.hideSplitLine) {
				controller.hideSplitLine = true;
			}
			// Each button is registered only when its text is non-null; onCreate later hides
			// buttons whose text is empty.
			if (p.positiveButtonText != null) {
				controller.setButton(BUTTON1, p.positiveButtonText, p.positiveButtonListener, null);
				controller.positiveButtonStyle = p.positiveButtonStyle;
			}
			if (p.negativeButtonText != null) {
				controller.setButton(BUTTON2, p.negativeButtonText, p.negativeButtonListener, null);
				controller.negativeButtonStyle = p.negativeButtonStyle;
			}
			if (p.neutralButtonText != null) {
				controller.setButton(BUTTON3, p.neutralButtonText, p.neutralButtonListener, null);
				controller.neutralButtonStyle = p.neutralButtonStyle;
			}
			if (p.forceInverseBackground) {
				controller.forceInverseBackground = true;
			}
			// A list is built when any of items, cursor or adapter is given. Multi-choice picks an
			// items or cursor adapter; otherwise a cursor wins over a given adapter, which wins
			// over items, and isSingleChoice picks the row layout.
			if (p.items != null || p.cursor != null || p.adapter != null) {
				MyAlertController.RecycleListView listView = (MyAlertController.RecycleListView)p.inflater.inflate(R.layout.select_dialog, null);
				ListAdapter adapter;
				if (p.isMultiChoice) {
					if (p.cursor == null) {
						adapter = new MyAlertController.AlertParams.MultiChoiceItemsAdapter(p, p.context, p.items, listView);
					} else {
						adapter = new MyAlertController.AlertParams.MultiChoiceCursorAdapter(p, p.context, p.cursor, listView);
					}
				} else {
					int layout;
					if (p.isSingleChoice) {
						layout = R.layout.select_dialog_singlechoice;
					} else {
						layout = R.layout.select_dialog_item;
					}
					if (p.cursor == null) {
						if (p.adapter != null) {
							adapter = p.adapter;
						} else {
							adapter = new ArrayAdapter<>(p.context, layout, R.id.text1, p.items);
						}
					} else {
						adapter = new SimpleCursorAdapter(p.context, layout, p.cursor, new String[]{p.labelColumn}, new int[]{R.id.text1});
					}
				}
				controller.adapter = adapter;
				controller.checkedItem = p.checkedItem;
				// Only one click listener is installed: the plain item listener takes priority
				// over the checkbox listener.
				if (p.onClickListener != null) {
					listView.setOnItemClickListener(new MyAlertController.AlertParams.ItemClickListener(p, controller));
				} else if (p.onCheckboxClickListener != null) {
					listView.setOnItemClickListener(new MyAlertController.AlertParams.MultiChoiceClickListener(p, listView, controller));
				}
				if (p.onItemSelectedListener != null) {
					listView.setOnItemSelectedListener(p.onItemSelectedListener);
				}
				// Single and multiple choice get their own list choice modes; a plain list keeps
				// the default.
				if (p.isSingleChoice) {
					listView.setChoiceMode(1);
				} else if (p.isMultiChoice) {
					listView.setChoiceMode(2);
				}
				listView.recycleOnMeasure = p.recycleOnMeasure;
				controller.listView = listView;
			}
			if (p.view != null) {
				// Explicit spacing copies all four values into the controller; otherwise spacing
				// is turned off so onCreate leaves the padding alone.
				if (p.viewSpacingSpecified) {
					View view = p.view;
					int viewSpacingLeft = p.viewSpacingLeft;
					int viewSpacingTop = p.viewSpacingTop;
					int viewSpacingRight = p.viewSpacingRight;
					int viewSpacingBottom = p.viewSpacingBottom;
					controller.customView = view;
					controller.viewSpacingSpecified = true;
					controller.viewSpacingLeft = viewSpacingLeft;
					controller.viewSpacingTop = viewSpacingTop;
					controller.viewSpacingRight = viewSpacingRight;
					controller.viewSpacingBottom = viewSpacingBottom;
				} else {
					controller.customView = p.view;
					controller.viewSpacingSpecified = false;
				}
				controller.noCustomPadding = p.noCustomPadding;
			}
			// Passes the controller to disableAutoDismiss only when auto dismiss is turned off.
			if (!p.autoDismiss) {
				MyAlertController.disableAutoDismiss(controller);
			}
			controller.transparentBackground = p.transparentBackground;
			controller.horizontalMessage = p.horizontalMessage;
			controller.limitMaxHeight = p.limitMaxHeight;
			dialog.setCancelable(this.params.cancelable);
			dialog.setOnCancelListener(this.params.onCancelListener);
			// A key listener is installed only when one was given.
			if (this.params.onKeyListener != null) {
				dialog.setOnKeyListener(this.params.onKeyListener);
			}
			return dialog;
		}

		/**
		 * Returns the dialog already shown, with touch-outside cancelling set as asked.
		 */
		public final MyAlertDialog createAndShow(boolean cancelOnTouchOutside) {
			MyAlertDialog dialog = create();
			dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
			dialog.show();
			return dialog;
		}
	}
}
