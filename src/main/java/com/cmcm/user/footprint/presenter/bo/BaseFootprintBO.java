/*
 * Fields shared by SelfFootprintBO and StarFootprintBO; every String starts as an empty string,
 * not null.
 */
package com.cmcm.user.footprint.presenter.bo;

public class BaseFootprintBO {

    public String title = "";
    public String subtitle = "";
    public String description = "";
    public long time;
    public int count;
    public String uid = "";
    public String name = "";
    /** avatar URL */
    public String logo = "";
}
