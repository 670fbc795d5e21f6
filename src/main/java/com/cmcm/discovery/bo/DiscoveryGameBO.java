/*
 * Game entry data; GameListAdapter reads its icon, name, player count, URL and id.
 */
package com.cmcm.discovery.bo;

public class DiscoveryGameBO extends DiscoveryBO {
    public String iconUrl;
    public String gameName;
    public String peopleCount;
    public String gameId;
    public String gameUrl;
    public int sortOrder;
}
