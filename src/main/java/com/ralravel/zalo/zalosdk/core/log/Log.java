/*
 * Static logging helpers forward to android.util.Log only when a message's level is at or above a
 * shared minimum level, which starts at DEBUG. verifyPrivateKey acts on its first call only: if a
 * key file exists on external storage, it starts a background thread. That thread encrypts a fixed
 * message with an embedded RSA public key and decrypts it with the private key read from the file.
 * If the round trip returns the original text, the minimum drops to VERBOSE. Every public log
 * method ends in printLog, and the format variants pass through printFormatted first.
 */
package com.ralravel.zalo.zalosdk.core.log;

import android.annotation.SuppressLint;
import android.os.Environment;

import com.ralravel.zalo.zalosdk.core.helper.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Locale;

import javax.crypto.Cipher;

public class Log {

    /**
     * Built once when the class loads; the existence check in verifyPrivateKey and loadPrivateKey
     * both read this same path.
     */
    private static final String privateKeyPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Private.key";
    /**
     * Android priorities rise from VERBOSE (2) through DEBUG (3) to ERROR (6), so at the starting
     * value verbose messages are dropped until verification lowers this.
     */
    private static int minLevel = android.util.Log.DEBUG;
    private static boolean verified = false;
    /**
     * Set before any check, so only the first call does the work; later calls return even when the
     * first found no key file.
     */
    private static boolean started = false;

    // Lowers the log level to verbose when a private key matching the built-in public key is found on external storage.
    public static void verifyPrivateKey() {
        if (started) {
            return;
        }
        started = true;

        if (Utils.isExternalStorageAvailable() && Utils.fileExists(privateKeyPath)) {
            // Key loading and RSA work run off the caller's thread, so messages logged before this
            // thread finishes are still filtered at DEBUG.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String msg = "Welcome to ZaloSDK Log !!";
                        // Matches only when the file's private key pairs with the embedded public
                        // modulus; on any failure encrypt returns null or decrypt returns "", and
                        // neither equals msg.
                        String result = Log.decrypt(Log.encrypt(msg));
                        if (result.equals(msg)) {
                            verified = true;
                            minLevel = android.util.Log.VERBOSE;
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            });
            thread.start();
        }
    }

    public static int getMinLevel() {
        return minLevel;
    }

    public static void logDebug(String tag, String msg) {
        Log.printLog(android.util.Log.DEBUG, tag, msg);
    }

    public static void logError(String msg) {
        Log.printLog(android.util.Log.ERROR, "ZDK", msg);
    }

    public static void logErrorFormat(String tag, String messageFormat, Object... messages) {
        Log.printFormatted(android.util.Log.ERROR, tag, messageFormat, messages);
    }

    public static void logException(Exception msg) {
        String exceptionLog = android.util.Log.getStackTraceString(msg);
        Log.printLog(android.util.Log.ERROR, "ZDK", exceptionLog);
    }

    public static void logInfo(String tag, String msg) {
        Log.printLog(android.util.Log.INFO, tag, msg);
    }

    public static void logInfoFormat(String tag, String messageFormat, Object... messages) {
        Log.printFormatted(android.util.Log.INFO, tag, messageFormat, messages);
    }

    public static void logVerbose(String msg) {
        Log.printLog(android.util.Log.VERBOSE, "ZDK", msg);
    }

    public static void logVerbose(String tag, String msg) {
        Log.printLog(android.util.Log.VERBOSE, tag, msg);
    }

    public static void logVerboseFormat(String tag, String messageFormat, Object... messages) {
        Log.printFormatted(android.util.Log.VERBOSE, tag, messageFormat, messages);
    }

    public static void logWarning(String msg) {
        Log.printLog(android.util.Log.WARN, "ZDK", msg);
    }

    public static void logWarningFormat(String tag, String messageFormat, Object... messages) {
        Log.printFormatted(android.util.Log.WARN, tag, messageFormat, messages);
    }

    /**
     * A null format logs nothing; otherwise arguments are substituted using the default locale,
     * e.g. "%d items" with 3 gives "3 items", before the level check in printLog.
     */
    private static void printFormatted(int logLevel, String tag, String format, Object... args) {
        if (format == null) {
            return;
        }
        Log.printLog(logLevel, tag, String.format(Locale.getDefault(), format, args));
    }

    private static void printLog(int logLevel, String tag, String msg) {
        // For example, with minLevel at DEBUG (3) a logVerbose call (2) returns here, while
        // logInfo (4) reaches println.
        if (logLevel < minLevel) {
            return;
        }
        android.util.Log.println(logLevel, tag, msg);
    }

    /**
     * Builds the public key from the fixed modulus and exponent 65537, then encrypts the text's
     * default-charset bytes; any exception is printed and null is returned.
     */
    @SuppressLint("TrulyRandom")
    private static byte[] encrypt(String text) throws IOException {

        // turn PlainText into byte[]
        byte[] inputData = text.getBytes();

        byte[] cipherText = null;

        try {
            final BigInteger modulus = new BigInteger("22637809471279133893662043908391337743321861209177166522382139887120366690347181325323740993526428367790523776457961018573543173640737676514665701744913763386680329240863349614572071570172057469308534604161382559388069108007598833693897264165286612408222028999377279754059762001516757271703748760845179263028592755017468108383398382002571895076918536177439684099514568621095813483329741636069259727526698942740756078781249943534143845930031844773389385252741225287280982154567390133403824680971247664926671770130665294145910038724050332080911921014596236882085134974121100892571602309801279667267357867094093149197047");
            final BigInteger publicExponent = new BigInteger("65537");
            final RSAPublicKeySpec rsaPublicKeyspec = new RSAPublicKeySpec(modulus, publicExponent);
            final KeyFactory factory = KeyFactory.getInstance("RSA");
            final PublicKey pub = factory.generatePublic(rsaPublicKeyspec);

            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.ENCRYPT_MODE, pub);

            cipherText = cipher.doFinal(inputData);
        } catch (Exception e) {
            e.printStackTrace();
        }//end try

        return cipherText;
    }//end encrypt

    /**
     * Reloads the private key from the file on every call; if loading yields null or decryption
     * throws, the exception is printed and "" is returned.
     */
    public static String decrypt(final byte[] text) throws IOException {

        byte[] plainText = null;

        try {
            PrivateKey key = Log.loadPrivateKey(privateKeyPath);

            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // decrypt cipherText
            plainText = cipher.doFinal(text);

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }//end try

        // Bytes become a String with the default charset, the same charset encrypt used, so a
        // matching key gives back the original text.
        return new String(plainText);
    }//end decrypt

    /**
     * Reads two serialized BigIntegers, the modulus and then the private exponent, and builds an
     * RSA private key from them; any failure is printed and null is returned, with both streams
     * closed in finally.
     */
    private static PrivateKey loadPrivateKey(final String filePath) throws IOException {
        ObjectInputStream inputStream = null;
        FileInputStream fis = null;

        try {
            File file = new File(filePath);
            fis = new FileInputStream(file);
            inputStream = new ObjectInputStream(fis) {
                // The key file holds two BigIntegers: no other class is resolved, so none is built.
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    // BigInteger's serialized form also names its superclass Number and a byte
                    // array for the magnitude, so these are the only classes allowed through.
                    if (!name.equals(BigInteger.class.getName()) && !name.equals(Number.class.getName()) && !name.equals("[B")) {
                        throw new InvalidClassException(name, "not part of a key");
                    }
                    return super.resolveClass(desc);
                }
            };
            // Read order is fixed: the first object must be the modulus and the second the
            // exponent, or the cast fails or the key does not match.
            final BigInteger modulus = (BigInteger) inputStream.readObject();
            final BigInteger privateExponent = (BigInteger) inputStream.readObject();

            final RSAPrivateKeySpec rsaPrivateKeySpec = new RSAPrivateKeySpec(modulus, privateExponent);
            final KeyFactory factory = KeyFactory.getInstance("RSA");

            return factory.generatePrivate(rsaPrivateKeySpec);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (fis != null) {
                fis.close();
            }
        }

        // Reached only after an exception was caught above.
        return null;
    }
}
