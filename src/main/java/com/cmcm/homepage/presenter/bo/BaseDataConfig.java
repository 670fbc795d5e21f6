/*
 * Holds one tab's cards and paging values, and uses the tab key given at construction to fix how
 * many grid columns and which layout type the tab uses.
 */
package com.cmcm.homepage.presenter.bo;

import android.text.TextUtils;

import com.cmcm.homepage.presenter.HomePageDataMgr;

import java.util.ArrayList;

/**
 * 当前页 ,当前Tab数据缓存
 */

public class BaseDataConfig {

    //加载状态
    public int status = 1;

    //刷新tag
    public String tag = "0";

    public ArrayList<CardDataBO> cardList = null;
    public int pageIndex = 1;
    public String pageTitle;
    //tabkey
    private String configType;
    //需要跨列数
    private int spanCount;
    //自定义布局类型
    private int layoutType;

    /**
     * Each key sets a span count and a layout type. Every branch also creates an empty CardDataBO
     * list, so cardList is never null after construction.
     */
    public BaseDataConfig(String configType) {
        this.configType = configType;
        // configType must not be null, since a switch on a null String throws a
        // NullPointerException. Keys "1" and "10" get three columns and every other key gets one.
        // Layout type 2 goes to "1", "11", "13", "16", "18", "20" and unlisted keys starting with
        // "game_video"; "9" alone gets 3, and the rest get 1.
        switch (configType)
        {
            case "1":
                spanCount = 3;
                HomePageDataMgr.getInstance();
                layoutType = 2;
                cardList = new ArrayList<CardDataBO>();
                break;
            case "10":
                spanCount = 3;
                layoutType = 1;
                cardList = new ArrayList<CardDataBO>();
                break;
            case "11":
                spanCount = 1;
                layoutType = 2;
                cardList = new ArrayList<CardDataBO>();
                break;
            case "13":
                spanCount = 1;
                layoutType = 2;
                cardList = new ArrayList<CardDataBO>();
                break;
            case "9":
                spanCount = 1;
                layoutType = 3;
                cardList = new ArrayList<CardDataBO>();
                break;
            case "15":
                spanCount = 1;
                layoutType = 1;
                cardList = new ArrayList<CardDataBO>();
                break;
            case "12":
                spanCount = 1;
                layoutType = 1;
                cardList = new ArrayList<CardDataBO>();
                break;
            case "16":
                spanCount = 1;
                layoutType = 2;
                cardList = new ArrayList<CardDataBO>();
                break;
            case "7":
                spanCount = 1;
                layoutType = 1;
                cardList = new ArrayList<CardDataBO>();
                break;
            case "6":
                spanCount = 1;
                layoutType = 1;
                cardList = new ArrayList<CardDataBO>();
                break;
            case "2":
                spanCount = 1;
                layoutType = 1;
                cardList = new ArrayList<CardDataBO>();
                break;
            case "18":
                spanCount = 1;
                layoutType = 2;
                cardList = new ArrayList<CardDataBO>();
                break;
            case "20":
                spanCount = 1;
                layoutType = 2;
                cardList = new ArrayList<CardDataBO>();
                break;
            case "23":
                spanCount = 1;
                layoutType = 1;
                cardList = new ArrayList<CardDataBO>();
                break;
            case "25":
                spanCount = 1;
                layoutType = 1;
                cardList = new ArrayList<CardDataBO>();
                break;
            case "26":
                spanCount = 1;
                layoutType = 1;
                cardList = new ArrayList<CardDataBO>();
                break;
            case "27":
                spanCount = 1;
                layoutType = 1;
                cardList = new ArrayList<CardDataBO>();
                break;
            default:
                spanCount = 1;
                // For example, "game_video_5" gets layout 2 and an unlisted key such as "30" gets
                // layout 1; both get one column.
                layoutType = configType.startsWith("game_video")?
                        2 : 1;
                cardList = new ArrayList<CardDataBO>();
                break;
        }
    }

    public final int getLayoutType()
    {
        // For key "1", the layout type is set to 2 again on each call, the same value the
        // constructor chose; every other key returns the constructor's value unchanged.
        if(TextUtils.equals("1" , configType))
        {
            HomePageDataMgr.getInstance();
            layoutType = 2;
        }
        return layoutType;
    }

    /**
     * Returns the column count chosen in the constructor: 3 for keys "1" and "10", and 1 for all
     * others.
     */
    public final int getColumnCount() {
        return spanCount;
    }
}
