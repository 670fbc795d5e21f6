/*
 * Declares the JSON shape of a hall user-list response: a status, a message, and a data part with
 * the online count, a paging flag and the users.
 */
package com.cmcm.milliondance.bean;

import java.util.List;

public class MillionHallUserListResult {

    public int status;
    public MillionHallUserListResult.Data data;
    public String msg;

    public static class Data {

        public int online_num;
        public int hasnext;
        public List<UserBean> list;


    }

    public static class UserBean {

        public String face;
        public String uid;

        public boolean isFake;
    }


}
