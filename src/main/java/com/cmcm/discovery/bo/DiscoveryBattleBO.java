/*
 * Discovery entry adding a battle's numeric id, name and count.
 */
package com.cmcm.discovery.bo;

public class DiscoveryBattleBO extends DiscoveryBO {
    public int battleId;
    public String battleName;
    public int battleCount;
}
