/*
 * Declares the JSON shape of a life-info response: a status, a message and the account's values.
 */
package com.cmcm.milliondance.bean;

public class MillionLifeInfoResult {

    public int status;
    public MillionLifeInfoResult.Data data;
    public String msg;

    public static class Data {

        public int moneylife;
        public int today;

        public int gold;

        public String pass;


    }


}
