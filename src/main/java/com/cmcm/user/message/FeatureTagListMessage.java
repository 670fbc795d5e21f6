package com.cmcm.user.message;

import com.cmcm.homepage.bo.FeatureTagBo;

import java.util.ArrayList;

/**
 * The feature tags of the home page (BannerManager parses them).
 */
public class FeatureTagListMessage {

    public static class Result {
        public ArrayList<FeatureTagBo> items = new ArrayList<>();
    }
}
