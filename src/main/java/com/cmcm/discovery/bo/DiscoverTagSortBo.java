/*
 * Discovery entry holding a tag's name, id and rank, all as strings.
 */
package com.cmcm.discovery.bo;

/**
 * 话题排名
 */

public class DiscoverTagSortBo extends DiscoveryBO {

    public String tagName;
    public String tagId;
    public String tagSort;
}
