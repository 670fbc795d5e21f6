/*
 * Only declares public dialog and handler fields plus an empty callback interface.
 */
package com.cmcm.game.trivia.view;

import android.app.Dialog;
import android.os.Handler;

public class TriviaGameResurgeDialog {
    public Dialog dialog;
    public Handler handler;

    public interface TriviaGameResurgeDialogCallBack {

    }

}
