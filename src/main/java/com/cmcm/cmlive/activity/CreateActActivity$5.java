/*
 * Text watcher that turns each edit of the search box into a new page-1 search. It also shows the
 * loading view and toggles the clear icon.
 */
package com.cmcm.cmlive.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

final class CreateActActivity$5 implements TextWatcher {
    final CreateActActivity activity;

    CreateActActivity$5(CreateActActivity createActActivity) {
        this.activity = createActActivity;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        try {
            this.activity.keyword = s.toString().trim();
            this.activity.keywordChanged = !this.activity.lastKeyword.equals(this.activity.keyword);
            this.activity.lastKeyword = this.activity.keyword;
        } catch (Exception e) {
            e.printStackTrace();
            // If anything here throws, the keyword falls back to empty, so the search below still
            // runs with no keyword.
            this.activity.keyword = "";
        }
        this.activity.setLoadingVisible(true);
        this.activity.page = 1;
        // Forcing this true makes the reply take the new-search path, which calls setCreateOnly on
        // the adapter before adding items.
        this.activity.keywordChanged = true;
        this.activity.searchActs();
        // Uses the raw text length, not the trimmed keyword. A box holding only spaces therefore
        // shows the clear icon while the keyword is empty.
        if (s.length() > 0) {
            this.activity.deleteIcon.setVisibility(View.VISIBLE);
        } else {
            this.activity.deleteIcon.setVisibility(View.GONE);
        }
    }
}
