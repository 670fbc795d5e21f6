/*
 * Lazily looks up and caches facts about the host Android app: two manifest meta-data strings, the
 * package name, the version name and code, an upper-case SHA-1 of the first signing certificate,
 * and a cache directory path. Each instance lookup goes through getApplication, which uses the
 * weak reference when it is set and otherwise asks CMIMSDK, and it returns null or 0 when no
 * application is available. PackageManager failures are printed and leave the result null or 0, so
 * a later call tries again. Static helpers report the usable network type, pick the configured
 * channel from a config clone, and hex-encode SHA-1 digests.
 */
package com.cmcm.cmim;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class CMIMBaseHelper {
    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static CMIMBaseHelper instance = null;

    /**
     * Held weakly so this singleton does not keep the application alive; while it is unset,
     * lookups fall back to CMIMSDK.getApplication.
     */
    private WeakReference<Application> applicationRef;
    private String appId;
    private String appKey;
    private String packageName;
    private String appVersionName;
    /**
     * Zero means not yet read, so getVersionCode queries again.
     */
    private long appVersionCode;
    /**
     * Upper-case hex SHA-1 of the first signing certificate, filled by getSignatureHash; null or
     * empty means not yet computed.
     */
    private String signatureHash;
    /**
     * Holds the last path computed by getCachePath; that method recomputes on every call rather
     * than reading this field.
     */
    private String cachePath;

    private AtomicInteger counter = new AtomicInteger(0);
    private Map<String, String> extras = null;

    private int pendingCount = 0;
    private boolean enabled = false;
    private long lastTime = 0;

    private final long connectTimeout = 5 * 1000;
    private boolean active = false;
    private int errorCount = 0;
    private boolean paused = false;
    private long startTime = 0;
    private final long timeout = 15 * 1000;

    public interface CMIMQueryUnReadMessageListListener {
    }

    private CMIMBaseHelper() {
    }

    /**
     * Uses double-checked locking on the class object. The unlocked check skips the lock once the
     * instance exists, and the second check inside the lock stops two threads that both saw null
     * from each making an instance.
     */
    public static CMIMBaseHelper getInstance() {
        if (null == instance) {
            synchronized (CMIMBaseHelper.class) {
                if (null == instance) {
                    instance = new CMIMBaseHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Without an application reference held, the SDK's application. Returns null when the
     * referenced application has been collected.
     */
    public final Application getApplication() {
        if (applicationRef == null) {
            return CMIMSDK.getApplication();
        }
        return applicationRef.get();
    }

    /**
     * Reads the com.cmcm.cmim.APPID string from the manifest meta-data of the running package. A
     * found value is cached in the field, but a missing one is not, so each later call repeats the
     * PackageManager query until the entry appears.
     */
    public final String getAppId() {
        if (appId == null) {
            String appId = null;
            Application application = getApplication();
            if (application == null) {
                return null;
            }

            PackageManager packageManager = application.getPackageManager();
            try {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                        application.getPackageName(), PackageManager.GET_META_DATA);
                if ((applicationInfo.metaData != null)) {
                    appId = applicationInfo.metaData.getString("com.cmcm.cmim.APPID");
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Stores the value under the lock only if the field is still unset, so when two
            // threads race, the first value written is kept.
            if ((appId != null) && (this.appId == null)) {
                synchronized (this) {
                    if (this.appId == null) {
                        this.appId = appId;
                    }
                }
            }
        }

        // The block-local variable is out of scope here, so this reads the field: the cached value
        // (including one stored by another thread), or null when nothing was found.
        return appId;
    }

    /**
     * Follows the same pattern as getAppId, for the com.cmcm.cmim.APPKEY meta-data entry, with the
     * same shadowing of the field inside the block.
     */
    public final String getAppKey() {
        if (appKey == null) {
            String appKey = null;
            Application application = getApplication();
            if (application == null) {
                return null;
            }

            PackageManager packageManager = application.getPackageManager();
            try {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                        application.getPackageName(), PackageManager.GET_META_DATA);
                if ((applicationInfo.metaData != null)) {
                    appKey = applicationInfo.metaData.getString("com.cmcm.cmim.APPKEY");
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }

            if ((appKey != null) && (this.appKey == null)) {
                synchronized (this) {
                    if (this.appKey == null) {
                        this.appKey = appKey;
                    }
                }
            }
        }

        return appKey;
    }

    /**
     * Returns 0 when CMIMNetworkHelper gives no info or reports the network unusable; otherwise
     * returns that info's type value.
     */
    public static int getNetworkType() {
        int nettype = 0;

        CMIMNetworkHelper.CMIMNetworkInfo networkInfo = CMIMNetworkHelper.getNetworkInfo(false);
        if (networkInfo == null) {
            return nettype;
        }

        if (!networkInfo.isUsable()) {
            return nettype;
        }

        nettype = networkInfo.type;
        return nettype;
    }

    /**
     * Null and empty both count as not cached. The looked-up packageName is written straight to
     * the field, so concurrent callers may each query and store the same value. On failure the
     * field is returned as it was.
     */
    public final String getPackageName() {
        String packageName = this.packageName;
        if ((packageName != null) && (!packageName.isEmpty())) {
            return packageName;
        }

        Application application = getApplication();
        if (application == null) {
            return null;
        }

        try {
            PackageManager packageManager = application.getPackageManager();
            if (packageManager == null) {
                return null;
            }

            PackageInfo packageInfo = packageManager.getPackageInfo(application.getPackageName(), 0);
            if (packageInfo != null) {
                this.packageName = packageInfo.packageName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return this.packageName;
    }

    /**
     * Applies the same caching rule as getPackageName to versionName, so a package whose
     * versionName is null or empty is queried again on every call.
     */
    public final String getVersionName() {
        String versionName = this.appVersionName;
        if ((versionName != null) && (!versionName.isEmpty())) {
            return versionName;
        }

        Application application = getApplication();
        if (application == null) {
            return null;
        }
        try {
            PackageManager packageManager = application.getPackageManager();
            if (packageManager == null) {
                return null;
            }

            PackageInfo packageInfo = packageManager.getPackageInfo(application.getPackageName(), 0);
            if (packageInfo != null) {
                this.appVersionName = packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return appVersionName;
    }

    /**
     * A cached code counts only when it is positive, so a package with versionCode 0 is queried on
     * every call; the int versionCode is widened to long.
     */
    public final long getVersionCode() {
        long versionCode = appVersionCode;
        if (versionCode > 0) {
            return versionCode;
        }

        Application application = getApplication();
        if (application == null) {
            return 0L;
        }
        try {
            PackageManager packageManager = application.getPackageManager();

            if (packageManager == null) {
                return 0L;
            }
            PackageInfo packageInfo = packageManager.getPackageInfo(application.getPackageName(), 0);
            if (packageInfo != null) {
                appVersionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return appVersionCode;
    }

    /**
     * Picks a base directory, appends /cmim and makes sure that subdirectory exists. The external
     * cache is tried first, but only when storage is mounted and not removable; if it gives no
     * path or the directory is missing, the internal cache is used. For example, a base ending in
     * cache yields cache/cmim. The result, possibly null, replaces the cachePath field each time.
     */
    public final String getCachePath() {
        Application application = getApplication();
        if (application == null) {
            return null;
        }

        String cachePath = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && !Environment.isExternalStorageRemovable()) {
            File file = application.getExternalCacheDir();
            if (file != null) {
                cachePath = file.getPath();
            }
            // A path to a directory that does not exist is dropped so the internal cache gets its
            // turn.
            if ((cachePath != null)
                    && !cachePath.isEmpty()
                    && !(new File(cachePath)).exists()) {
                cachePath = null;
            }
        }

        if ((cachePath == null) || cachePath.isEmpty()) {
            File file = application.getCacheDir();
            if (file != null) {
                cachePath = file.getPath();
            }

            if ((cachePath != null)
                    && !cachePath.isEmpty()
                    && !(new File(cachePath)).exists()) {
                cachePath = null;
            }
        }

        if (cachePath != null && !cachePath.isEmpty()) {
            cachePath += "/cmim";
            File cacheDir = new File(cachePath);

            // A plain file with this name would block mkdir, so it is deleted; if deletion fails,
            // the path is given up.
            if (cacheDir.exists() && (cacheDir.isFile())) {
                if (!cacheDir.delete()) {
                    cachePath = null;
                }
            }

            // After a failed delete the file still exists, so this step is skipped and the null
            // stands. mkdir creates only one level, which is enough because the parent was checked
            // to exist above.
            if (!cacheDir.exists()) {
                if (!cacheDir.mkdir()) {
                    cachePath = null;
                }
            }
        }

        this.cachePath = cachePath;
        return cachePath;
    }

    /**
     * Reads a config clone from CMIMSDK. With useSandbox set, the sandbox channel replaces the
     * normal one even when it is null or empty, and null is then returned with no fallback to the
     * normal channel.
     */
    public static String getChannelId() {
        String channelId = null;

        CMIMConfig config = CMIMSDK.getInstance().cloneConfig();
        if (config != null) {
            channelId = config.channel;
            if (config.useSandbox) {
                channelId = config.sandboxChannel;
            }

            if (channelId != null && !channelId.isEmpty()) {
                return channelId;
            }
        }

        return null;
    }

    /**
     * Returns the cached hash when it is non-empty. Otherwise it hashes the first certificate
     * obtained with GET_SIGNATURES through sha1Hex and upper-cases the result, giving 40 hex
     * digits from the 20-byte digest.
     */
    public final String getSignatureHash() {
        String signatureHash = this.signatureHash;
        if (signatureHash != null && signatureHash.length() > 0) {
            return signatureHash;
        }

        Application application = getApplication();
        if (application == null) {
            return null;
        }

        PackageManager packageManager = application.getPackageManager();
        if (packageManager == null) {
            return null;
        }

        signatureHash = null;
        try {
            String cacheKey = "";

            PackageInfo packageInfo = packageManager.
                    getPackageInfo(application.getPackageName(),
                            PackageManager.GET_SIGNATURES);
            Signature signatures[] = packageInfo.signatures;

            CertificateFactory.getInstance("X.509");
            // Any exception here, such as one from the certificate factory lookup or from a null
            // or empty signatures array, is caught below and leaves the hash null.
            cacheKey = sha1Hex(signatures[0].toByteArray());

            signatureHash = cacheKey;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (signatureHash != null && signatureHash.length() > 0) {
            signatureHash = signatureHash.toUpperCase();
        }

        // The first non-empty hash stored wins; a null result leaves the field open for a later
        // retry.
        synchronized (this) {
            if (this.signatureHash == null || this.signatureHash.isEmpty()) {
                this.signatureHash = signatureHash;
            }
        }

        return signatureHash;
    }

    /**
     * Returns null for null or empty input. Otherwise it hashes the UTF-8 bytes and upper-cases
     * the hex, so any non-empty string gives 40 characters from 0-9 and A-F.
     */
    public static String hashString(String string) {
        if (string == null)
            return null;
        if (string.length() <= 0)
            return null;

        byte[] bytes = null;
        try {
            bytes = string.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        String hashString = sha1Hex(bytes);
        if (hashString != null && hashString.length() > 0) {
            hashString = hashString.toUpperCase();
        }

        return hashString;
    }

    /**
     * Produces lower-case hex of a SHA-1 digest, two characters per byte; null input, empty input
     * or a failed digest all give null.
     */
    private static String sha1Hex(byte[] bytes) {
        if (bytes == null)
            return null;
        if (bytes.length <= 0)
            return null;

        String sha1Hex = null;
        byte[] messageDigest = null;
        try {
            MessageDigest messageDigester = MessageDigest.getInstance("SHA-1");
            messageDigester.update(bytes);
            messageDigest = messageDigester.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (messageDigest != null) {
            sha1Hex = "";

            if (messageDigest.length <= 0)
                return null;

            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF drops sign extension: byte -1 becomes 255 and gives ff rather
                // than ffffffff.
                String string = Integer.toHexString(0xFF & messageDigest[i]);
                // One-digit values get a leading zero, so every byte takes exactly two characters;
                // for example, byte 10 gives a, padded to 0a.
                string = (string.length() == 1 ? "0" + string : string);
                sha1Hex += string;
            }
        }
        return sha1Hex;
    }
}
