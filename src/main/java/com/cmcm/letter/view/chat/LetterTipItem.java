package com.cmcm.letter.view.chat;

/**
 * One action of the popup over a chat message: its id (1 copy, 2 delete) and its title.
 */
final class LetterTipItem {
    int mItemId;
    int mTitleResId;
}
