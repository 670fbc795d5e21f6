package com.cmcm.user.recommend.presenter.BO;

/**
 * A phone contact as uploaded for friend matching (serialized with Gson): its name and its number
 * split into country code and national number.
 */
public class ContactBO {
    private String name;
    private String countryCode;
    private String phone;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
