/*
 * A list adapter for choosing a translation language from TranslateCode entries. It highlights the
 * saved choice, or a fallback when nothing is saved, and saves a new choice when a row is tapped.
 * mode picks where the choice lives: mode 1 uses a single shared config key, and any other mode
 * uses a key built from textKey. selectedView tracks the highlighted row so a tap can reset the
 * old one to the normal color. After each tap, itemClickListener, if set, is notified.
 */
package com.torrovex.cmvideo.chat.translate.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.user.config.ConfigManager;
import com.torrovex.cmvideo.chat.translate.TranslateManager;
import com.torrovex.cmvideo.chat.translate.message.TranslateCode;

import java.util.ArrayList;

/**
 * 翻译控件设置
 */
public class TranslateSettingAdapter extends BaseAdapter {

    private Context context;
    private String textKey;
    private int mode;
    private LayoutInflater inflater;
    private ArrayList<TranslateCode> codes;
    /**
     * Assigned by the owner. It is invoked after every tap, including a tap on the row that is
     * already highlighted.
     */
    public View.OnClickListener itemClickListener;
    /**
     * Read only when mode is not 1 and no text language is saved. equals is called on it there, so
     * it must be non-null in that case.
     */
    private String defaultCode;

    public TranslateSettingAdapter(Context context, ArrayList<TranslateCode> codes, String textKey, int mode, String defaultCode) {
        this.context = context;
        this.codes = codes;
        this.textKey = textKey;
        this.mode = mode;
        this.defaultCode = defaultCode;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return codes != null ? codes.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // A position past the end of the list gives null.
        return position < codes.size() ? codes.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder = null;
        final TranslateCode code = (TranslateCode) getItem(position);
        if (view == null) {
            view = inflater.inflate(R.layout.dialog_translate_setting_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.textView = (TextView) view.findViewById(R.id.tv_coutry);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.textView.setText(code.showText);
        // Every bind resets the row to the normal color, because a recycled row may still carry
        // the highlight from another item.
        viewHolder.textView.setTextColor(0xFF333333);

        // A new listener on each bind ties the click to the code this recycled row currently
        // shows.
        view.setOnClickListener(new ItemClickListener(context, code, viewHolder));

        // In mode 1 the row matching the saved code is highlighted. When nothing is saved, the
        // device language is mapped through findLanguageCode, with "en" as the fallback. For
        // example, with nothing saved and locale "ko" mapped to textCode "ko", the "ko" row is
        // highlighted.
        if (mode == 1) {
            String savedVoiceKey = ConfigManager.getInstance().getString(SAVED_LANG_KEY, "");
            if (savedVoiceKey.equals(code.textCode)) {
                selected(viewHolder);
            } else if (TextUtils.isEmpty(savedVoiceKey)) {
                String localCountry = BloodEyeApplication.getInstance().getResources().getConfiguration().locale.getLanguage();
                TranslateCode localCode = TranslateManager.getInstance().findLanguageCode(localCountry);
                String localVoice = "en";
                if (localCode != null) {
                    localVoice = localCode.textCode;
                }
                if (localVoice.equals(code.textCode)) {
                    selected(viewHolder);
                }
            }
        } else {
            // In other modes the saved text language for textKey wins. When it is empty, the row
            // equal to defaultCode is highlighted. equals is called on the stored value, so this
            // relies on getTransTextLang returning non-null.
            String savedTextKey = ConfigManager.getInstance().getTransTextLang(this.textKey);
            if (!savedTextKey.equals(code.textCode)) {
                if (TextUtils.isEmpty(savedTextKey) && this.defaultCode.equals(code.textCode)) {
                    selected(viewHolder);
                }
            } else {
                selected(viewHolder);
            }

        }

        return view;
    }


    private static final String SAVED_LANG_KEY = "cofig_trans_lang";


    /**
     * The last TextView highlighted, either by getView or by a tap. Because rows are recycled, it
     * refers to a view, not to a list position.
     */
    private TextView selectedView;

    private void selected(ViewHolder viewHolder) {
        viewHolder.textView.setTextColor(0xFFFF42FF);
        this.selectedView = viewHolder.textView;
    }


    final class ItemClickListener implements View.OnClickListener {

        TranslateCode code;
        ViewHolder viewHolder;

        Context context;

        public ItemClickListener(Context context, TranslateCode code, ViewHolder viewHolder) {
            this.context = context;
            this.code = code;
            this.viewHolder = viewHolder;
        }

        @Override
        public void onClick(View view) {
            // A tap on a row that is not highlighted moves the highlight and saves code.textCode.
            // In mode 1 it goes under SAVED_LANG_KEY. Otherwise the key is the prefix followed by
            // textKey, for example textKey "room" gives "cofig_trans_text_lang" + "room", and a
            // null textKey appends "null".
            if (viewHolder.textView != TranslateSettingAdapter.this.selectedView) {
                viewHolder.textView.setTextColor(0xFFFF42FF);
                if (TranslateSettingAdapter.this.selectedView != null) {
                    TranslateSettingAdapter.this.selectedView.setTextColor(0xFF333333);
                }
                TranslateSettingAdapter.this.selectedView = viewHolder.textView;
                if (mode == 1) {
                    ConfigManager.getInstance().saveString(SAVED_LANG_KEY, code.textCode);
                } else {
                    ConfigManager.getInstance().saveString("cofig_trans_text_lang".concat(String.valueOf(TranslateSettingAdapter.this.textKey)), code.textCode);
                }
            }
            if (TranslateSettingAdapter.this.itemClickListener != null) {
                TranslateSettingAdapter.this.itemClickListener.onClick(view);
            }

        }


    }


    /**
     * Caches the row's TextView so recycled views skip findViewById.
     */
    static final class ViewHolder {
        TextView textView;
    }
}
