/*
 * Holds parsed discovery banners; DiscoveryPageCache fills the banners list with one bean per
 * object in data.list, taking sub_type, content and img.
 */
package com.cmcm.discovery.message.bean;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryBannerResult {
    public List<DiscoveryBannerBean> banners = new ArrayList<>();

    public static class DiscoveryBannerBean {
        public String subType;
        public String content;
        public String imageUrl;
    }
}
