package com.cmcm.discovery.bo;

/**
 * 新人来了
 */

public class DiscoveryNewComerBO extends DiscoveryBO {
}
