/*
 * Plain data for one game category from the type list; two instances are equal when their typeId
 * matches, whatever the other fields hold.
 */
package com.cmcm.record.game;

public class GameType {

    public int typeId;
    public String name;
    public int order;
    public int status;
    public String area;

    public GameType() {
    }

    public GameType(String name) {
        this.typeId = 0;
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof GameType) {
            return this.typeId == ((GameType) o).typeId;
        }

        return false;
    }

    /**
     * Builds the card-list key for a type; for example, 3 gives game_video3.
     */
    public static String getVideoTag(int typeId) {
        return "game_video" + typeId;
    }

}
