/*
 * Plain title and subtitle pair; unlike the other entries, it doesn't extend DiscoveryBO.
 */
package com.cmcm.discovery.bo;

/**
 * 话题标题
 */

public class DiscoveryTitleBO {

    public String title;
    public String subtitle;

}
