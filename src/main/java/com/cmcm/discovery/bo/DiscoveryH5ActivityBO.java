/*
 * Discovery entry subtype with no fields beyond DiscoveryBO.
 */
package com.cmcm.discovery.bo;

public class DiscoveryH5ActivityBO extends DiscoveryBO{
}
