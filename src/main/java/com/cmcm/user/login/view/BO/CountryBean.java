package com.cmcm.user.login.view.BO;

/**
 * One row of the country list (assets/countrylist.xml): its name, calling code and sort key.
 * selected marks the row the user picked.
 */
public class CountryBean {
    public String code;
    public String name;
    public String sortKey;
    public boolean selected = false;
}
