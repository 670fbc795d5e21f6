/*
 * Holds one battle's count, opponent name and avatar, and a title and description; equality stays
 * Object identity.
 */
package com.cmcm.user.BO;

public class BattleBo {
    public int battleCount;
    public String opponentName;
    public String opponentAvatar;

    public String title= "";
    public String description = "";

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }
}
