/*
 * Lazily created single instance holding the current tip item list, which starts as save (id 1)
 * then delete (id 2). Both reset methods clear and refill the same list object in place, so code
 * holding a reference to items sees the change.
 */
package com.cmcm.letter.view.chat;

import com.cmcm.shorts.R;

import java.util.ArrayList;
import java.util.List;

public class LetterTipManager {
    static LetterTipManager instance;
    List<LetterTipItem> items = new ArrayList<>();

    private LetterTipManager() {
        resetToDefault();
    }

    public static synchronized LetterTipManager getInstance() {
        if (instance == null) {
            instance = new LetterTipManager();
        }

        return instance;
    }

    public final LetterTipManager resetToDefault() {
        items.clear();
        items.add(createTipItem(1, R.string.letter_save));
        items.add(createTipItem(2, R.string.letter_delete));
        // Returns the static instance, which is still null when this runs from the constructor
        // during the first getInstance call.
        return instance;
    }

    public final LetterTipManager resetToDeleteOnly() {
        items.clear();
        items.add(createTipItem(2, R.string.letter_delete));
        return instance;
    }

    static LetterTipItem createTipItem(int itemId, int titleResId) {
        LetterTipItem item = new LetterTipItem();
        item.mItemId = itemId;
        item.mTitleResId = titleResId;
        return item;
    }
}
