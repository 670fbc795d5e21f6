package com.torrovex.money.util;

/**
 * The bank account a user binds for cash-out.
 */
public class BindingAccount {
    public String areaCode;
    public String phone;
    public String accountNumber;
    public String accountName;
}
