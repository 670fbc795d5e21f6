/*
 * Signs a UTF-8 string with SHA256withRSA using a Base64-encoded PKCS#8 private key and returns
 * the signature in Base64, or null on any failure.
 */
package com.cmcm.user.login.presenter.alipay;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class SignUtils {

    public static String sign(String content, String mRsaPrivateKey) {
        try {
            PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(Base64.decode(mRsaPrivateKey));
            // The key factory is requested from the provider named "BC"; if that provider is not
            // installed the call throws and sign returns null.
            KeyFactory keyf = KeyFactory.getInstance("RSA", "BC");
            PrivateKey priKey = keyf.generatePrivate(priPKCS8);

            Signature signature;
            signature = Signature.getInstance("SHA256WithRSA");

            signature.initSign(priKey);
            signature.update(content.getBytes("UTF-8"));

            byte[] signed = signature.sign();

            return Base64.encode(signed);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
