/*
 * Holds a battle id, title and topic id in one shared instance, which is created lazily. clear()
 * nulls these and drops the instance, so the next getInstance() makes a fresh one.
 */
package com.cmcm.battle;

public class RecordBattleManager {
    public String battleId;
    public String battleTitle;
    public String topicId;
    private static RecordBattleManager instance;

    public static RecordBattleManager getInstance() {
        if (instance == null) {
            instance = new RecordBattleManager();
        }
        return instance;
    }

    public final void clear() {
        battleId = null;
        battleTitle = null;
        topicId = null;
        instance = null;
    }
}
