/*
 * Holds what one dialog shows, plus the views that show it, and routes button and list events
 * through main-thread Handler messages. setButton stores a text and a Message template per button.
 * On a click, buttonHandler sends a copy of that button's message and then, unless
 * disableAutoDismiss was called, a dismiss message to the same ButtonHandler, which calls the
 * listener and dismisses the dialog on the main thread. AlertParams gathers the builder's choices,
 * and its nested adapters and click listeners bind choice lists to those params and to this
 * controller's dialog. ScrollViewLayoutListener and MaxHeightHandler adjust the scroll bar and
 * window height after layout.
 */
package com.ixvatra.security.util;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CursorAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cmcm.shorts.R;

/**
 * The state of one MyAlertDialog: what to show (title, message, list, custom view, buttons) and
 * the views that show it once the dialog has built its layout. AlertParams collects the same
 * things in MyAlertDialog.Builder before the dialog exists.
 */
public class MyAlertController {

    /**
     * Dialog context, the DialogInterface handed to listeners and dismissed, and its window; all
     * fixed at construction.
     */
    final Context context;
    final DialogInterface dialogInterface;
    final Window window;

    View customView;
    View customTitleView;
    /**
     * Texts are kept here as well as in the views, so a view set later can be filled from them;
     * setTitle writes both.
     */
    CharSequence title;
    CharSequence title2;
    CharSequence message;
    TextView titleView;
    TextView title2View;
    TextView messageView;
    /**
     * Drawable id for the two logo views; 0 means none.
     */
    int logo;
    View logo1;
    View logo2;
    LinearLayout topPanel;
    ScrollView scrollView;
    HorizontalScrollView horizontalScrollView;
    RecycleListView listView;
    ListAdapter adapter;
    /**
     * -1 means no row is checked.
     */
    int checkedItem = -1;

    public Button buttonPositive;
    public Button buttonNegative;
    public Button buttonNeutral;
    CharSequence buttonPositiveText;
    CharSequence buttonNegativeText;
    CharSequence buttonNeutralText;
    int positiveButtonStyle;
    int negativeButtonStyle;
    int neutralButtonStyle;
    /**
     * Templates, one per button; a click sends a copy, so each can fire on every click.
     */
    private Message buttonPositiveMessage;
    private Message buttonNegativeMessage;
    private Message buttonNeutralMessage;
    /**
     * Cleared only by disableAutoDismiss; while true, every button click also dismisses the
     * dialog.
     */
    private boolean autoDismiss = true;

    int horizontalMargin;
    int bottomMargin;
    int gravity = Gravity.CENTER;
    boolean horizontalMessage;
    boolean transparentBackground;
    boolean noCustomPadding;
    boolean viewSpacingSpecified;
    int viewSpacingLeft;
    int viewSpacingTop;
    int viewSpacingRight;
    int viewSpacingBottom;
    boolean extraContentPadding;
    boolean negativeButtonEnabled = true;
    boolean hideSplitLine;
    boolean limitMaxHeight;
    boolean forceInverseBackground;

    /**
     * One ButtonHandler per controller, on the main looper.
     */
    private final Handler handler;

    /** A button click: its message goes to the listener, then the dialog closes (unless told not to). */
    final View.OnClickListener buttonHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the clicked button sends, and only if it has a message; a button without one
            // goes straight to the dismissal.
            Message m = null;
            if (v == buttonPositive && buttonPositiveMessage != null) {
                // Message.obtain copies the template, because a sent message is recycled after
                // handling and the stored one must stay usable for the next click.
                m = Message.obtain(buttonPositiveMessage);
            } else if (v == buttonNegative && buttonNegativeMessage != null) {
                m = Message.obtain(buttonNegativeMessage);
            } else if (v == buttonNeutral && buttonNeutralMessage != null) {
                m = Message.obtain(buttonNeutralMessage);
            }
            if (m != null) {
                m.sendToTarget();
            }
            if (autoDismiss) {
                // When the button's message was built by setButton, both go to this handler's
                // queue, so the listener runs before the dialog closes.
                handler.obtainMessage(MSG_DISMISS, dialogInterface).sendToTarget();
            }
        }
    };

    /**
     * 1 never clashes with the button codes, which are the negative BUTTON_POSITIVE,
     * BUTTON_NEGATIVE and BUTTON_NEUTRAL values.
     */
    private static final int MSG_DISMISS = 1;

    /** Runs the button listeners and the dismissal on the main thread. */
    private static final class ButtonHandler extends Handler {
        ButtonHandler() {
            // The main looper puts listener calls and dismissal on the UI thread, whatever thread
            // sent them.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Dismiss messages carry the DialogInterface; listener messages carry {listener,
            // dialog} and use what as the button code.
            if (msg.what == MSG_DISMISS) {
                ((DialogInterface) msg.obj).dismiss();
            } else if (msg.obj instanceof Object[]) {
                Object[] o = (Object[]) msg.obj;
                ((DialogInterface.OnClickListener) o[0]).onClick((DialogInterface) o[1], msg.what);
            }
        }
    }

    public MyAlertController(Context context, DialogInterface dialogInterface, Window window) {
        this.context = context;
        this.dialogInterface = dialogInterface;
        this.window = window;
        this.handler = new ButtonHandler();
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        // Before the title view exists, only the text is stored.
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /** Shows logo (a drawable id; 0 for none) on both sides of the title. */
    public void setLogo(int logo) {
        this.logo = logo;
        // Views that are null or are not ImageViews are skipped.
        for (View v : new View[]{logo1, logo2}) {
            if (v instanceof android.widget.ImageView) {
                if (logo != 0) {
                    ((android.widget.ImageView) v).setImageResource(logo);
                    v.setVisibility(View.VISIBLE);
                } else {
                    v.setVisibility(View.GONE);
                }
            }
        }
    }

    /** A lone button takes the whole width of the button row. */
    void setSingleButton(Button button) {
        // The button must sit in a LinearLayout with its layout params set; other params throw
        // ClassCastException.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) button.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.weight = 1.0f;
        button.setLayoutParams(lp);
    }

    /** which: DialogInterface.BUTTON1 (positive), BUTTON2 (negative) or BUTTON3 (neutral). */
    public void setButton(int which, CharSequence text, DialogInterface.OnClickListener listener, Message msg) {
        // With no message but a listener, the message is built here: what is the button code, and
        // obj holds the listener and dialog for ButtonHandler. With neither, the button has no
        // message and a click only dismisses.
        if (msg == null && listener != null) {
            msg = handler.obtainMessage(which, new Object[]{listener, dialogInterface});
        }
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                buttonPositiveText = text;
                buttonPositiveMessage = msg;
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                buttonNegativeText = text;
                buttonNegativeMessage = msg;
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                buttonNeutralText = text;
                buttonNeutralMessage = msg;
                break;
            default:
                // Any code other than the three button constants is rejected; a repeated call for
                // the same button replaces its text and message.
                throw new IllegalArgumentException("Button does not exist");
        }
    }

    /** Whether the view, or one inside it, takes typed text (so the keyboard may show). */
    static boolean canTextInput(View v) {
        // Checks the view itself, then each child from last to first, depth first, and stops at
        // the first text editor found.
        if (v.onCheckIsTextEditor()) {
            return true;
        }
        if (!(v instanceof ViewGroup)) {
            return false;
        }
        ViewGroup group = (ViewGroup) v;
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            if (canTextInput(group.getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** Button clicks leave the dialog open. */
    static void disableAutoDismiss(MyAlertController controller) {
        controller.autoDismiss = false;
    }

    /** Once laid out, a message that fits needs no scroll bar. */
    static final class ScrollViewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private final MyAlertController controller;

        ScrollViewLayoutListener(MyAlertController controller) {
            this.controller = controller;
        }

        @Override
        public void onGlobalLayout() {
            ScrollView sv = controller.scrollView;
            if (sv != null && sv.getChildCount() > 0) {
                // Example: text 800 px high in a 600 px scroll view keeps the bar; at 500 px it is
                // turned off.
                sv.setVerticalScrollBarEnabled(sv.getChildAt(0).getHeight() > sv.getHeight());
            }
        }
    }

    /** Caps the dialog window at arg1 pixels high (obj: the window). */
    static final class MaxHeightHandler extends Handler {
        private final MyAlertController controller;

        MaxHeightHandler(MyAlertController controller) {
            super(Looper.getMainLooper());
            this.controller = controller;
        }

        @Override
        public void handleMessage(Message msg) {
            Window window = (Window) msg.obj;
            View decor = window.getDecorView();
            // Only shrinks: a window at or under arg1 is left alone. Example: cap 1200 with decor
            // height 1500 sets the height to 1200.
            if (decor.getHeight() > msg.arg1) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.height = msg.arg1;
                window.setAttributes(lp);
            }
        }
    }

    /** The list of a list dialog. */
    public static class RecycleListView extends ListView {
        /**
         * True by default, the same default AlertParams carries.
         */
        public boolean recycleOnMeasure = true;

        public RecycleListView(Context context) {
            super(context);
        }

        public RecycleListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public RecycleListView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }
    }

    /** What MyAlertDialog.Builder collects before the dialog is made. */
    public static class AlertParams {
        public final Context context;
        public final LayoutInflater inflater;
        public CharSequence title;
        public CharSequence title2;
        public int logo;
        public View customTitleView;
        public CharSequence message;
        public CharSequence positiveButtonText;
        public DialogInterface.OnClickListener positiveButtonListener;
        public int positiveButtonStyle;
        public CharSequence negativeButtonText;
        public DialogInterface.OnClickListener negativeButtonListener;
        public int negativeButtonStyle;
        public CharSequence neutralButtonText;
        public DialogInterface.OnClickListener neutralButtonListener;
        public int neutralButtonStyle;
        public boolean negativeButtonEnabled = true;
        public boolean cancelable = true;
        public DialogInterface.OnCancelListener onCancelListener;
        public DialogInterface.OnKeyListener onKeyListener;
        public CharSequence[] items;
        public ListAdapter adapter;
        public Cursor cursor;
        public String labelColumn;
        public String isCheckedColumn;
        public boolean[] checkedItems;
        public boolean isMultiChoice;
        public boolean isSingleChoice;
        /**
         * -1 means no row starts checked.
         */
        public int checkedItem = -1;
        public DialogInterface.OnClickListener onClickListener;
        public DialogInterface.OnMultiChoiceClickListener onCheckboxClickListener;
        public AdapterView.OnItemSelectedListener onItemSelectedListener;
        public View view;
        public boolean viewSpacingSpecified;
        public int viewSpacingLeft;
        public int viewSpacingTop;
        public int viewSpacingRight;
        public int viewSpacingBottom;
        public boolean transparentBackground;
        public boolean noCustomPadding;
        public boolean extraContentPadding;
        public boolean hideSplitLine;
        public boolean forceInverseBackground;
        public boolean recycleOnMeasure = true;
        public boolean autoDismiss = true;
        public boolean horizontalMessage;
        public boolean limitMaxHeight;

        public AlertParams(Context context) {
            this.context = context;
            // The inflater is taken once from the context and is used for cursor rows.
            this.inflater = LayoutInflater.from(context);
        }

        /** Rows of a multiple-choice list from items, ticked as checkedItems says. */
        static final class MultiChoiceItemsAdapter extends ArrayAdapter<CharSequence> {
            private final AlertParams params;
            private final ListView listView;

            MultiChoiceItemsAdapter(AlertParams params, Context context, CharSequence[] items, ListView listView) {
                // Rows use the select_dialog_singlechoice layout, with the label in text1.
                super(context, R.layout.select_dialog_singlechoice, R.id.text1, items);
                this.params = params;
                this.listView = listView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // checkedItems needs an entry for every position. Rows are only ticked here, never
                // unticked, and a null array ticks nothing.
                if (params.checkedItems != null && params.checkedItems[position]) {
                    listView.setItemChecked(position, true);
                }
                return view;
            }
        }

        /** Rows of a multiple-choice list from a cursor: labelColumn shown, isCheckedColumn ticked. */
        static final class MultiChoiceCursorAdapter extends CursorAdapter {
            private final AlertParams params;
            private final ListView listView;

            MultiChoiceCursorAdapter(AlertParams params, Context context, Cursor cursor, ListView listView) {
                // false turns off automatic requery of the cursor.
                super(context, cursor, false);
                this.params = params;
                this.listView = listView;
            }

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                // Inflated against the parent for its layout params but not attached; the list
                // adds it itself.
                return params.inflater.inflate(R.layout.select_dialog_singlechoice, parent, false);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                ((CheckedTextView) view.findViewById(R.id.text1)).setText(cursor.getString(cursor.getColumnIndexOrThrow(params.labelColumn)));
                // Both columns must exist in the cursor, or getColumnIndexOrThrow throws
                // IllegalArgumentException. A checked value of 1 ticks the row, and any other
                // value unticks it.
                if (params.isCheckedColumn != null) {
                    listView.setItemChecked(cursor.getPosition(), cursor.getInt(cursor.getColumnIndexOrThrow(params.isCheckedColumn)) == 1);
                }
            }
        }

        /** A row tapped: the listener hears which, and a plain list closes the dialog. */
        static final class ItemClickListener implements AdapterView.OnItemClickListener {
            private final AlertParams params;
            private final MyAlertController controller;

            ItemClickListener(AlertParams params, MyAlertController controller) {
                this.params = params;
                this.controller = controller;
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // onClickListener must be set. Single-choice lists stay open after a tap, and any
                // other list closes once the listener returns.
                params.onClickListener.onClick(controller.dialogInterface, position);
                if (!params.isSingleChoice) {
                    controller.dialogInterface.dismiss();
                }
            }
        }

        /** A row of a multiple-choice list tapped: its tick flips and the listener hears it. */
        static final class MultiChoiceClickListener implements AdapterView.OnItemClickListener {
            private final AlertParams params;
            private final ListView listView;
            private final MyAlertController controller;

            MultiChoiceClickListener(AlertParams params, ListView listView, MyAlertController controller) {
                this.params = params;
                this.listView = listView;
                this.controller = controller;
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (params.checkedItems != null) {
                    // Copies the list's checked state for the row into checkedItems, then hands
                    // the same state to the listener, which must be set.
                    params.checkedItems[position] = listView.isItemChecked(position);
                }
                params.onCheckboxClickListener.onClick(controller.dialogInterface, position, listView.isItemChecked(position));
            }
        }
    }
}
