/*
 * A Serializable record of one downloadable dance: its paths, state, pass requirements and final
 * outcome, with a helper that ranks the music level.
 */
package com.cmcm.bodydance.msg.bean;

import java.io.Serializable;

public class BodyDanceDownLoadBean implements Serializable {

    public String index;
    public String name;
    public String url;
    public String zipPath;
    public String unZipPath;
    public String state;
    public String guideMp3Path;
    public String musicPath;
    public String level;//音乐等级
    public int score;//考核分数要求
    public int combo;//考核连段要求
    public double calorie;//消耗X大卡
    public int finalScore;
    public boolean report;
    /**
     * All nine String fields start as "" rather than null, so string checks on a fresh instance do
     * not hit null.
     */
    public BodyDanceDownLoadBean() {
        guideMp3Path = "";
        name = "";
        url = "";
        unZipPath = "";
        zipPath = "";
        state = "";
        musicPath = "";
        index = "";
        level = "";
    }

    /**
     * Maps the level to a rank, ignoring case: S gives 3, A gives 2, B gives 1. Any other value,
     * including "" or null, gives 0.
     */
    public int levelToInt(){
        if ("s".equalsIgnoreCase(level)){
            return 3;
        } else if ("a".equalsIgnoreCase(level)){
            return 2;
        }else if ("b".equalsIgnoreCase(level)){
            return 1;
        }else {
            return 0;
        }
    }

}
