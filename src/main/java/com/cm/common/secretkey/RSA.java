package com.cm.common.secretkey;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts small values with the server's RSA public key (X.509, Base64) so only the server can
 * read them.
 */
public class RSA {

    private PublicKey publicKey;

    public void loadPublicKey(String base64Key) throws Exception {
        byte[] der = Base64.decode(base64Key, Base64.DEFAULT);
        publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
    }

    public void setPublicKey(String base64Key) throws Exception {
        loadPublicKey(base64Key);
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public byte[] encrypt(byte[] data) throws Exception {
        if (publicKey == null) {
            throw new IllegalStateException("no public key loaded");
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(data);
    }
}
