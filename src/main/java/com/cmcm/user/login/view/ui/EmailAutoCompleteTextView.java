/*
 * Extends AutoCompleteTextView to suggest full email addresses built from a fixed list of domain
 * suffixes. AtSignTextWatcher stores the text before the first '@' in typedPrefix. The adapter's
 * filter keeps the suffixes that contain the typed '@...' part, and each row shows typedPrefix
 * followed by a suffix. Picking a row replaces the whole text with that row's label.
 */
package com.cmcm.user.login.view.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.cmcm.shorts.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EmailAutoCompleteTextView extends AutoCompleteTextView {
    /**
     * The list order sets the order shown in the drop-down, and filtering keeps it.
     */
    private static final String[] EMAIL_SUFFIXES = new String[] {
            "@gmail.com", "@hotmail.com", "@yahoo.com", "@mail.ru", "@naver.com", "@yandex.ru",
            "@outlook.com", "@googlemail.com", "@qq.com", "@live.com"
    };

    public EmailAutoCompleteTextView(Context context) {
        super(context);
        init(context);
    }

    public EmailAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private Context context;
    private EmailSuggestionAdapter suggestionAdapter;
    /**
     * Shared between the watcher and the adapter; it changes only when the text contains '@', so
     * deleting the '@' leaves the last prefix in place.
     */
    private CharSequence typedPrefix = null;

    private void init(Context context) {
        this.context = context;
        addTextChangedListener(new AtSignTextWatcher());
        // The adapter only reads this list and never changes it.
        suggestionAdapter = new EmailSuggestionAdapter(this.context, Arrays.asList(EMAIL_SUFFIXES));
        setAdapter(suggestionAdapter);

        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                TextView Item = (TextView) view.findViewById(R.id.item_tv);

                if (Item != null) {
                    replaceText(Item.getText());
                }
            }
        });

        setDropDownBackgroundDrawable(this.context.getResources().getDrawable(
                R.drawable.bg_photostrim_tag_email_auto_complete));
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }

    final class AtSignTextWatcher implements TextWatcher {
        private int lastLength = 0;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!TextUtils.isEmpty(s)) {
                int currLength = s.length();
                if (s.toString().contains("@")) {
                    // For "bob@ya", typedPrefix becomes "bob".
                    int atIndex = s.toString().indexOf('@');
                    if (atIndex >= 0) {
                        typedPrefix = s.subSequence(0, atIndex);
                    }
                }
                lastLength = currLength;
            } else {
                lastLength = 0;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    final class EmailSuggestionAdapter extends BaseAdapter implements Filterable {
        private Context context;
        private List<String> allSuffixes;
        private List<String> filteredSuffixes;
        private EmailSuggestionFilter suggestionFilter;
        private int itemLayoutId;

        public EmailSuggestionAdapter(Context context, List<String> suffixList) {
            this.context = context;
            this.itemLayoutId = R.layout.layout_photostrim_tag_email_auto_complete_textview_item;
            this.allSuffixes = suffixList;
            // Starts as the full list, so every suffix is listed before the first filter pass.
            filteredSuffixes = suffixList;
            suggestionFilter = new EmailSuggestionFilter();
        }

        @Override
        public Object getItem(int position) {
            Object name = null;
            if (filteredSuffixes != null) {
                if (filteredSuffixes.size() >= position) {
                    name = filteredSuffixes.get(position);
                }
            }
            return name;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        final class EmailSuggestionFilter extends Filter {
            private Object filterLock = new Object();

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                if (allSuffixes == null) {
                    synchronized (filterLock) {
                        allSuffixes = new ArrayList<String>();
                    }
                }

                String filterStr = null;
                int atIndex = constraint.toString().indexOf("@");
                if (atIndex >= 0) {
                    filterStr = constraint.toString().substring(atIndex);
                }

                if (!TextUtils.isEmpty(filterStr)) {
                    final int count = allSuffixes.size();
                    final List<String> newValues = new ArrayList<String>();

                    for (int index = 0; index < count; index++) {
                        final String item = allSuffixes.get(index);
                        if (item.contains(filterStr)) {
                            newValues.add(item);
                        }
                    }

                    results.values = newValues;
                    results.count = newValues.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results.count > 0) {
                    filteredSuffixes = (List<String>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }

        @Override
        public int getCount() {
            return filteredSuffixes != null ? filteredSuffixes.size() : 0;
        }

        @Override
        public View getView(int pos, View getView, ViewGroup parent) {
            View View = getView;
            if (getView == null) {
                SuggestionViewHolder viewHolder = new SuggestionViewHolder();
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View = inflater.inflate(itemLayoutId, null);

                if (View != null) {
                    viewHolder.label = (TextView) View.findViewById(R.id.item_tv);
                    bindItemText(viewHolder.label, pos);
                    View.setTag(viewHolder);
                }
            } else {
                SuggestionViewHolder holder = (SuggestionViewHolder) getView.getTag();
                if (holder != null) {
                    bindItemText(holder.label, pos);
                }
            }
            return View;
        }

        private void bindItemText(TextView tv, int pos) {
            // The bounds check skips binding when pos is past the end of the filtered list.
            if (tv != null && filteredSuffixes != null && filteredSuffixes.size() - 1 >= pos) {
                String suffix = filteredSuffixes.get(pos);
                if (suffix == null) {
                    return;
                }
                tv.setText(buildItemText(pos));
            }
        }

        private String buildItemText(int pos) {
            if (TextUtils.isEmpty(typedPrefix)) {
                return filteredSuffixes.get(pos);
            } else {
                return typedPrefix.toString() + filteredSuffixes.get(pos);
            }
        }

        @Override
        public Filter getFilter() {
            return suggestionFilter;
        }

        final class SuggestionViewHolder {
            public TextView label;
        }
    }
}
