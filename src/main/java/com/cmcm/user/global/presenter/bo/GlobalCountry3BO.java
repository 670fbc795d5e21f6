/*
 * Pairs a country with a list of videos; both fields start null.
 */
package com.cmcm.user.global.presenter.bo;

import com.cmcm.cmlive.activity.VideoDataInfo;

import java.util.ArrayList;

public class GlobalCountry3BO {
    public CountryBo country;
    public ArrayList<VideoDataInfo> videos;

}
