/*
 * Mutable holder pairing a list of Runnables with a boolean flag, starting empty and false.
 */
package com.cmcm.util;

import java.util.ArrayList;
import java.util.List;

public class UIInitPendingAction {
    public List<Runnable> pendingActions;
    public boolean initDone;

    public UIInitPendingAction() {
        this.pendingActions = new ArrayList();
        this.initDone = false;
    }
}
