/*
 * Builds at construction a lookup table of the bundled video-effect assets: each asset path maps
 * to a FilterEffectConfigInfo holding its localized name, colour and cover drawable. The entries
 * come from parallel arrays read index by index, so position i in every array describes the same
 * effect. Callers query by exact path string or read the raw path and licence arrays.
 */
package com.meicam.nvcheez.edit;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;

import java.util.HashMap;
import java.util.Map;

public class FilterEffectConfig {

    /**
     * Prefix shared by every path and licence entry; lookups must include it, because keys are
     * compared as whole strings.
     */
    private static final String BASE_PATH = "assets:/nvsdk/filter_effect/";

    public static class FilterEffectConfigInfo {
        public int color;
        public String path;
        public String name;
        public int coverResId;
        public String assetPackageId;
    }

    /**
     * Keyed by the full .videofx path taken from pathArray.
     */
    private Map<String, FilterEffectConfigInfo> mFilterEffectConfigMap;

    /**
     * Nine effect package paths; their order fixes the index used for names, colours, covers and
     * licences.
     */
    private String pathArray[] = {
            BASE_PATH + "B3B3FDE1-727F-4C41-A506-3F095FF9C5D3" + ".1" + ".videofx",
            BASE_PATH + "9AC28816-639F-4A9B-B4BA-4060ABD229A2" + ".18" + ".videofx",
            BASE_PATH + "C6273A8F-C899-4765-8BFC-E683EE37AA84" + ".1" + ".videofx",
            BASE_PATH + "C02204D0-F3C3-495E-B65C-9F2C79E68573" + ".3" + ".videofx",
            BASE_PATH + "A8A4344D-45DA-460F-A18F-C0E2355FE864" + ".2" + ".videofx",
            BASE_PATH + "1CEE3777-A813-4378-AD52-7B264BD0CC4D" + ".2" + ".videofx",
            BASE_PATH + "6B7BE12C-9FA1-4ED0-8E81-E107632FFBC8" + ".1" + ".videofx",
            BASE_PATH + "89B2D082-5F47-4A6D-9FD0-9F1BB053F6A7" + ".1" + ".videofx",
            BASE_PATH + "282275F5-B021-4728-9C2C-783254BB7C26" + ".3" + ".videofx",
    };

    /**
     * Licence files in the same order as pathArray; they are exposed only through getLicensePath
     * and are not stored in the map.
     */
    private String licensePath[] = {
            BASE_PATH + "B3B3FDE1-727F-4C41-A506-3F095FF9C5D3.lic",
            BASE_PATH + "9AC28816-639F-4A9B-B4BA-4060ABD229A2.lic",
            BASE_PATH + "C6273A8F-C899-4765-8BFC-E683EE37AA84.lic",
            BASE_PATH + "C02204D0-F3C3-495E-B65C-9F2C79E68573.lic",
            BASE_PATH + "A8A4344D-45DA-460F-A18F-C0E2355FE864.lic",
            BASE_PATH + "1CEE3777-A813-4378-AD52-7B264BD0CC4D.lic",
            BASE_PATH + "6B7BE12C-9FA1-4ED0-8E81-E107632FFBC8.lic",
            BASE_PATH + "89B2D082-5F47-4A6D-9FD0-9F1BB053F6A7.lic",
            BASE_PATH + "282275F5-B021-4728-9C2C-783254BB7C26.lic"
    };

    /**
     * Resolved through the application instance while the fields initialize, before the
     * constructor body runs, so BloodEyeApplication.getInstance() must already return a live
     * instance when this class is created.
     */
    private String[] nameArray = {
            BloodEyeApplication.getInstance().getResources().getString(R.string.nv_filter_effect_1),
            BloodEyeApplication.getInstance().getResources().getString(R.string.nv_filter_effect_2),
            BloodEyeApplication.getInstance().getResources().getString(R.string.nv_filter_effect_3),
            BloodEyeApplication.getInstance().getResources().getString(R.string.nv_filter_effect_4),
            BloodEyeApplication.getInstance().getResources().getString(R.string.nv_filter_effect_5),
            BloodEyeApplication.getInstance().getResources().getString(R.string.nv_filter_effect_6),
            BloodEyeApplication.getInstance().getResources().getString(R.string.nv_filter_effect_7),
            BloodEyeApplication.getInstance().getResources().getString(R.string.nv_filter_effect_8),
            BloodEyeApplication.getInstance().getResources().getString(R.string.nv_filter_effect_9)
    };

    /**
     * Cover and colour arrays list their resource suffixes in the same order, so each index pairs
     * a matching cover and colour: index 0 uses cover 8 and colour 8, index 1 cover 9 and colour
     * 9.
     */
    private int[] coverResIdArray = {
            R.drawable.filter_cover_8,R.drawable.filter_cover_9,R.drawable.filter_cover_4,
            R.drawable.filter_cover_7, R.drawable.filter_cover_2,R.drawable.filter_cover_1,
            R.drawable.filter_cover_3,R.drawable.filter_cover_6,R.drawable.filter_cover_5,

    };

    private int[] colorArray = {
            BloodEyeApplication.getInstance().getResources().getColor(R.color.nv_colorFilterEffect_8),BloodEyeApplication.getInstance().getResources().getColor(R.color.nv_colorFilterEffect_9),BloodEyeApplication.getInstance().getResources().getColor(R.color.nv_colorFilterEffect_4),
            BloodEyeApplication.getInstance().getResources().getColor(R.color.nv_colorFilterEffect_7),BloodEyeApplication.getInstance().getResources().getColor(R.color.nv_colorFilterEffect_2),BloodEyeApplication.getInstance().getResources().getColor(R.color.nv_colorFilterEffect_1),
            BloodEyeApplication.getInstance().getResources().getColor(R.color.nv_colorFilterEffect_3),BloodEyeApplication.getInstance().getResources().getColor(R.color.nv_colorFilterEffect_6),BloodEyeApplication.getInstance().getResources().getColor(R.color.nv_colorFilterEffect_5),
    };

    /**
     * The loop runs to pathArray.length, so the arrays it reads must have at least that many
     * entries; each has nine, like pathArray.
     */
    public FilterEffectConfig() {
        mFilterEffectConfigMap = new HashMap<String, FilterEffectConfigInfo>();
        for (int i = 0; i < pathArray.length; i++)
        {
            FilterEffectConfigInfo filterEffectConfigInfo = new FilterEffectConfigInfo();
            filterEffectConfigInfo.name = nameArray[i];
            filterEffectConfigInfo.path = pathArray[i];
            filterEffectConfigInfo.color = colorArray[i];
            filterEffectConfigInfo.coverResId = coverResIdArray[i];
            // Keyed by path, so two equal paths would keep only the later entry.
            mFilterEffectConfigMap.put(filterEffectConfigInfo.path, filterEffectConfigInfo);
        }
    }

    /**
     * Returns null for any path not in pathArray.
     */
    public FilterEffectConfigInfo getFilterEffectConfigInfo(String path)
    {
        return mFilterEffectConfigMap.get(path);
    }

    public boolean contains(String path)
    {
        return mFilterEffectConfigMap.containsKey(path);
    }

    /**
     * Returns the field itself, not a copy; editing it does not change the map, which was filled
     * at construction.
     */
    public  String[] getPathArray()
    {
        return pathArray;
    }

    public  String[] getLicensePath()
    {
        return licensePath;
    }
}
