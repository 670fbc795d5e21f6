package com.cmcm.discovery.bo;

/**
 * 原生活动
 */

public class DiscoveryActivityBO extends DiscoveryBO {

}
