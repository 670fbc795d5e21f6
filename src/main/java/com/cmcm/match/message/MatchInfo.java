package com.cmcm.match.message;

/**
 * The partner of a match: profile shown while connecting and in the live call, and the room
 * both sides join. The partner's name arrives later with a match action.
 */
public class MatchInfo {
    public String logo;
    public String avatarUrl;
    public String name;
    public String uid;
    public String country;
    public String city;
    public String sex;
    public String gender;
    public String roomId;
    public String videoId;
    public String age;

    public MatchInfo(String logo, String name, String uid, String country, String sex,
                     String roomId, String age) {
        this.logo = logo;
        this.avatarUrl = logo;
        this.name = name;
        this.uid = uid;
        this.country = country;
        this.city = country;
        this.sex = sex;
        this.gender = sex;
        this.roomId = roomId;
        this.videoId = roomId;
        this.age = age;
    }
}
