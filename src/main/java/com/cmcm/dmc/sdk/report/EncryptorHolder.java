/*
 * Gives static access to the shared Encryptor.INSTANCE and cannot be instantiated.
 */
package com.cmcm.dmc.sdk.report;

public class EncryptorHolder {
    private EncryptorHolder(){}

    public static Encryptor getEncryptor(){
        return Encryptor.INSTANCE;
    }
}
