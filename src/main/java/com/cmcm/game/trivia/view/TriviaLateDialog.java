/*
 * Only declares an empty nested callback interface and has no behaviour.
 */
package com.cmcm.game.trivia.view;

public class TriviaLateDialog {

    public interface TriviaGameOutDialogCallBack {
    }
}
