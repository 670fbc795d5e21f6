package com.cmcm.discovery.bo;

/**
 * 排行榜
 */

public class DiscoveryTop50BO extends DiscoveryBO {
}
