/*
 * Holds a response message and its list of parsed discovery categories.
 */
package com.cmcm.discovery.message.bean;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryResult {
    public String message = "";
    public List<DiscoveryCategory> categories = new ArrayList<>();
}
