/*
 * Discovery entry subtype that adds no fields to DiscoveryBO.
 */
package com.cmcm.discovery.bo;

public class DiscoverGatherBO extends DiscoveryBO {

}
