package com.cmcm.discovery.bo;

/**
 * 最近发表
 */

public class DiscoveryPublishPlay extends DiscoveryBO {
}
