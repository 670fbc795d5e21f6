/*
 * Reads an installed package's signing certificate and returns a fingerprint and issuer for it.
 * getPackageSignatures asks the package manager of the dependence's context for the signatures.
 * getCertInfo parses the first signature as X.509, and md5Hex hashes the certificate's Base64 text
 * into lowercase hex. A lookup that finds no package or no usable first signature yields null.
 */
package com.alterel.base.crash.util.sign;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.alterel.base.crash.MyCrashHandler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class SignatureUtil {

    /**
     * Hashes the input with MD5 and writes each digest byte as two lowercase hex digits, padding
     * single digits, so byte 0x0A becomes "0a" and the result has 32 characters. Returns null if
     * MD5 is unavailable.
     */
    private static String md5Hex(byte[] byteArray) {
        String sig = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(byteArray);
            byteArray = md5.digest();
            StringBuilder md5StrBuff = new StringBuilder();

            for (int i = 0; i < byteArray.length; ++i) {
                // Masking maps the signed byte to 0..255, so -1 prints as "ff" rather than as a
                // negative value.
                int thisInt = byteArray[i] & 0xFF;
                String md5HexStr = Integer.toHexString(thisInt);
                if (md5HexStr.length() == 1) {
                    md5StrBuff.append('0');
                }

                md5StrBuff.append(md5HexStr);
                md5StrBuff.append("");
            }

            sig = md5StrBuff.toString();

            return sig;

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String[] getPackageSignatures(String pkgName) {

        PackageManager pm = MyCrashHandler.getDependence().getContext().getApplicationContext()
                .getPackageManager();

        if (null != pm) {
            try {
                // 64 = PackageManager.GET_SIGNATURES
                PackageInfo packageInfos = pm.getPackageInfo(pkgName, 64);

                return getCertInfo(packageInfos.signatures);

            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        // Reached when there is no package manager or the package is not installed.
        return null;
    }

    /**
     * Returns the MD5 of the Base64 encoded first certificate and its issuer name.
     */
    private static String[] getCertInfo(Signature[] signatures) {
        if (signatures.length == 0) {
            return null;
        }

        if (null == signatures[0]) {
            return null;
        }

        byte[] rawCert = signatures[0].toByteArray();

        if (0 >= rawCert.length) {
            return null;
        }

        InputStream certStream = new ByteArrayInputStream(rawCert);
        String[] info = new String[2];

        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X509");
            X509Certificate x509Cert = (X509Certificate) certFactory
                    .generateCertificate(certStream);
            // The digest covers the Base64 text of the DER encoding, turned into bytes with the
            // default charset, not the raw certificate bytes.
            String certBase64Md5 = md5Hex(Base64
                    .encodeToString(x509Cert.getEncoded(), Base64.NO_WRAP).getBytes());
            info[0] = certBase64Md5;
            String X500Name = x509Cert.getIssuerDN().toString();
            info[1] = X500Name;
        } catch (Exception e) {

            e.printStackTrace();
        }
        // If parsing fails the array is still returned, with both entries null.
        return info;
    }

}
