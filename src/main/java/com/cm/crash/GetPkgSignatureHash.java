/*
 * Reads an installed package's first signing certificate and returns two strings: an MD5 hex
 * digest of the certificate's Base64 text and its issuer name. Failures give null, either for the
 * whole result or for its entries.
 */
package com.cm.crash;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.cm.common.runtime.ApplicationDelegate;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class GetPkgSignatureHash {
    /**
     * Lowercase hex of the MD5 digest, two digits per byte; a single digit is zero-padded, so byte
     * 0x0A becomes 0a.
     */
    private static String md5Hex(byte[] data) {
        try {
            MessageDigest MD5 = MessageDigest.getInstance("MD5");
            MD5.reset();
            MD5.update(data);
            byte[] hash = MD5.digest();
            StringBuilder hex = new StringBuilder();
            for (byte element : hash) {
                int v = element & 255;
                String b = Integer.toHexString(v);
                if (b.length() == 1) {
                    hex.append('0');
                }
                hex.append(b);
                hex.append("");
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String[] getPackageSignatureHashes(String pkgName) {
        String[] strArr = null;
        PackageManager pm = ApplicationDelegate.getApplication().getPackageManager();
        if (pm != null) {
            try {
                // Flag 64 is PackageManager.GET_SIGNATURES; an unknown package is caught and
                // yields null.
                PackageInfo pInfo = pm.getPackageInfo(pkgName, 64);
                strArr = computeSignatureHashes(pInfo.signatures);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return strArr;
    }

    /**
     * Only the first signature is used; an empty array, a null first entry or empty bytes give
     * null.
     */
    private static String[] computeSignatureHashes(Signature[] sigs) {
        if (sigs.length == 0) {
            return null;
        }
        if (sigs[0] == null) {
            return null;
        }
        byte[] data = sigs[0].toByteArray();
        if (data.length <= 0) {
            return null;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        String[] strings = new String[2];
        try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(bais);
            // Hashes the Base64 text of the encoded certificate rather than the raw bytes, with
            // flag 2 being NO_WRAP, so the digest depends on that encoding.
            strings[0] = md5Hex(Base64.encodeToString(cert.getEncoded(), 2).getBytes());
            strings[1] = cert.getIssuerDN().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strings;
    }

}
