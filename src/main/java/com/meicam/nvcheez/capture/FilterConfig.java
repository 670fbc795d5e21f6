/*
 * Builds a fixed catalog of 21 bundled video filters when constructed, from four parallel arrays:
 * package paths, license paths, string resource ids for names, and drawable ids for covers. One
 * FilterConfigInfo per filter is indexed by its package path. Names are resolved through the given
 * Context only once, so they reflect the locale active at construction. Callers either read the
 * path and license arrays directly or look up a filter's info by its path.
 */
package com.meicam.nvcheez.capture;

import android.content.Context;

import com.cmcm.shorts.R;

import java.util.HashMap;
import java.util.Map;

public class FilterConfig {
    /**
     * Prefix shared by every package and license path, so every lookup key in the map starts with
     * it too.
     */
    private final static String BASE_PATH = "assets:/nvsdk/filter/";
    /**
     * nameArray, coverResIdArray, pathArray and licensePath are parallel: index i of each
     * describes the same filter. The constructor loop indexes nameArray and coverResIdArray up to
     * pathArray.length, so a shorter array throws ArrayIndexOutOfBoundsException and a reordered
     * one pairs names and covers with the wrong package.
     */
    private Integer[] nameArray;

    private int[] coverResIdArray;
    private String[] pathArray;
    private String[] licensePath;
    /**
     * Keyed by the full package path, not by a bare identifier; filled once in the constructor.
     */
    private Map<String,FilterConfigInfo> mFilterConfigMap = null;

    public static class FilterConfigInfo {
        public String name;
        public String path;
        public String assetPackageId;
        public int coverResId;
    }

    public FilterConfig(Context context) {
        // The number before .videofx differs between files (1 for the first entry, 2 for the
        // seventh, 3 for the thirteenth), so a package path cannot be rebuilt from its identifier
        // alone and must be listed exactly.
        pathArray = new String[] {BASE_PATH + "C9CE10F1-7C77-423C-BB7F-7F090C33D5C5.1.videofx",
                BASE_PATH + "435B9BD0-A9EE-4C08-BA03-5E1E592ED4AD.1.videofx",
                BASE_PATH + "A0D5F8FA-E0B3-4760-80AA-9BD4CB3ABAAA.1.videofx",
                BASE_PATH + "D61B2771-819A-44EB-8C6B-D86803714429.1.videofx",
                BASE_PATH + "40818EF7-C4BD-4152-9974-EFF22544EC44.1.videofx",
                BASE_PATH + "D8F92281-890E-42B6-949C-52828DD27A9B.1.videofx",
                BASE_PATH + "58B7B313-FF9C-414F-9307-0B284BF17893.2.videofx",
                BASE_PATH + "77A658D9-C6FD-4B8C-975E-6F08E4C34166.1.videofx",
                BASE_PATH + "54AF7AFF-DE1E-44B0-8A54-2C8F1C58114D.1.videofx",
                BASE_PATH + "0A13CF20-494B-4D45-9685-81777F7E1E2A.1.videofx",
                BASE_PATH + "C065B295-CDAE-490A-8B21-A4F0AF7A2A39.1.videofx",
                BASE_PATH + "CE535DD7-91A3-4AC2-89DE-2BA94C32BFB2.1.videofx",
                BASE_PATH + "D8A4DAC2-7233-4069-95D5-7FED9C57E925.3.videofx",
                BASE_PATH + "1E93E9CE-7EE4-4BF8-8358-EB01B3A85CC9.1.videofx",
                BASE_PATH + "4EFE3455-C58D-499C-B311-D445F752D567.1.videofx",
                BASE_PATH + "C4E478A7-157F-4A62-9524-229D84338F66.3.videofx",
                BASE_PATH + "DA95A086-3866-4478-9092-8445842176F8.2.videofx",
                BASE_PATH + "0785C0D9-12E7-4A3D-9496-6199F9FDDD2C.3.videofx",
                BASE_PATH + "CA1D1AAD-8408-4204-986F-F28565D9729B.1.videofx",
                BASE_PATH + "2D40D86C-BBC4-4837-BFF8-C2B86A4EC482.2.videofx",
                BASE_PATH + "587A6214-89A6-49AC-99F0-2C3E47FF30A8.1.videofx"
        };
        // Each license shares its package's identifier but ends in .lic with no number; entry i
        // belongs to pathArray entry i.
        licensePath = new String[] {BASE_PATH + "C9CE10F1-7C77-423C-BB7F-7F090C33D5C5.lic",
                BASE_PATH + "435B9BD0-A9EE-4C08-BA03-5E1E592ED4AD.lic",
                BASE_PATH + "A0D5F8FA-E0B3-4760-80AA-9BD4CB3ABAAA.lic",
                BASE_PATH + "D61B2771-819A-44EB-8C6B-D86803714429.lic",
                BASE_PATH + "40818EF7-C4BD-4152-9974-EFF22544EC44.lic",
                BASE_PATH + "D8F92281-890E-42B6-949C-52828DD27A9B.lic",
                BASE_PATH + "58B7B313-FF9C-414F-9307-0B284BF17893.lic",
                BASE_PATH + "77A658D9-C6FD-4B8C-975E-6F08E4C34166.lic",
                BASE_PATH + "54AF7AFF-DE1E-44B0-8A54-2C8F1C58114D.lic",
                BASE_PATH + "0A13CF20-494B-4D45-9685-81777F7E1E2A.lic",
                BASE_PATH + "C065B295-CDAE-490A-8B21-A4F0AF7A2A39.lic",
                BASE_PATH + "CE535DD7-91A3-4AC2-89DE-2BA94C32BFB2.lic",
                BASE_PATH + "D8A4DAC2-7233-4069-95D5-7FED9C57E925.lic",
                BASE_PATH + "1E93E9CE-7EE4-4BF8-8358-EB01B3A85CC9.lic",
                BASE_PATH + "4EFE3455-C58D-499C-B311-D445F752D567.lic",
                BASE_PATH + "C4E478A7-157F-4A62-9524-229D84338F66.lic",
                BASE_PATH + "DA95A086-3866-4478-9092-8445842176F8.lic",
                BASE_PATH + "0785C0D9-12E7-4A3D-9496-6199F9FDDD2C.lic",
                BASE_PATH + "CA1D1AAD-8408-4204-986F-F28565D9729B.lic",
                BASE_PATH + "2D40D86C-BBC4-4837-BFF8-C2B86A4EC482.lic",
                BASE_PATH + "587A6214-89A6-49AC-99F0-2C3E47FF30A8.lic"
        };
        // Boxed string resource ids; each is unboxed when passed to getString in the loop below.
        nameArray = new Integer[] {R.string.nv_filter_1, R.string.nv_filter_2, R.string.nv_filter_3,
                R.string.nv_filter_4, R.string.nv_filter_5, R.string.nv_filter_6,
                R.string.nv_filter_7, R.string.nv_filter_8, R.string.nv_filter_9,
                R.string.nv_filter_10, R.string.nv_filter_11, R.string.nv_filter_12,
                R.string.nv_filter_13, R.string.nv_filter_14, R.string.nv_filter_15,
                R.string.nv_filter_16, R.string.nv_filter_17, R.string.nv_filter_18,
                R.string.nv_filter_19, R.string.nv_filter_20,R.string.nv_filter_21};
        // Cover drawables in the same order as the names, e.g. index 0 pairs nv_filter_1 with
        // filter_effect_cover_abao.
        coverResIdArray = new int[] {R.drawable.filter_effect_cover_abao, R.drawable.filter_effect_cover_buguang,
                R.drawable.filter_effect_cover_shishangao, R.drawable.filter_effect_cover_tianmeid,
                R.drawable.filter_effect_cover_jinshuwaike, R.drawable.filter_effect_cover_chongfanershisui,
                R.drawable.filter_effect_cover_pailide, R.drawable.filter_effect_cover_laozhaopian,
                R.drawable.filter_effect_cover_huajiaowalunxiya, R.drawable.filter_effect_cover_jucilang,
                R.drawable.filter_effect_cover_lanmeizhiye, R.drawable.filter_effect_cover_shengxiaguangnian,
                R.drawable.filter_effect_cover_yangguangchanlan, R.drawable.filter_effect_cover_yaoyuandeshouwang,
                R.drawable.filter_effect_cover_huayushaonian, R.drawable.filter_effect_cover_fuguxuanguang,
                R.drawable.filter_effect_cover_huajiaoqingxin, R.drawable.filter_effect_cover_qujingqi,
                R.drawable.filter_effect_cover_trippy, R.drawable.filter_effect_cover_huajiaofennen,
                R.drawable.filter_effect_cover_qingse};

        // Example: the key BASE_PATH plus the first .videofx file name maps to an info named from
        // R.string.nv_filter_1 with the abao cover.
        mFilterConfigMap = new HashMap<>();
        for (int i = 0; i < pathArray.length; ++i) {
            FilterConfigInfo filterInfo = new FilterConfigInfo();
            filterInfo.name = context.getResources().getString(nameArray[i]);
            filterInfo.path = pathArray[i];
            filterInfo.coverResId = coverResIdArray[i];
            // All 21 paths differ, so each put adds a new key; a repeated path would replace the
            // earlier entry.
            mFilterConfigMap.put(filterInfo.path, filterInfo);
        }
    }

    /**
     * packageId must be the full path as returned by getPathArray, including the assets prefix; a
     * bare identifier or unknown path returns null.
     */
    public FilterConfigInfo getFilterConfigInfo(String packageId) {
        return mFilterConfigMap.get(packageId);
    }

    /**
     * Returns the internal array itself, so a caller's writes change it for this instance, while
     * the map keys built earlier stay as they were.
     */
    public String[] getPathArray() {
        return pathArray;
    }

    /**
     * Also the internal array; index i is the license file for getPathArray()[i].
     */
    public String[] getLicensePath() {
        return licensePath;
    }
}
