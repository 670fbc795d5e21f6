/*
 * Gathers static helpers used across the app: device identifiers and shared request parameters,
 * web page URLs that carry the account's uid and token, image loading through Universal Image
 * Loader with per-URL listener lists and a small weak-reference bitmap cache, and bitmaps drawn on
 * a Canvas for level badges, text bubbles, map markers and gender/age tags. It also holds lookups
 * from level to resource, the choice of a storage directory, and a feedback email with a device
 * report. Much of the state is static and shared: identifier strings and the common-parameter map
 * are filled on first use and then reused, and the two callback maps collect every listener
 * waiting on one URL until the first load of it finishes, fails or is cancelled. Most helpers
 * reach the application through BloodEyeApplication.getInstance(), so that instance must exist
 * before they run. sendFeedback posts its work to the main looper when it is called from another
 * thread.
 */
package com.cmcm.shorts.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cm.crash.Md5Util;
import com.cm.crash.RuntimeCheck;
import com.cm.crash.ServiceConfigManager;
import com.cm.crash.SystemUtils;
import com.cm.kinfoc.KInfocCommon;
import com.cmcm.BloodEyeApplication;
import com.cmcm.GlobalEnv;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.debug.DebugInfoGen;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.cmcm.util.ShareProvider;
import com.ralviria.recordlib.service.util.LogHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Commons {

    public static int ID_GROUP_PRIMARY = 1044481;
    public static int ID_GROUP_SECONDARY = 1044482;
    public static int ID_GROUP_TERTIARY = 1044484;

    /**
     * Filled as a side effect of getDeviceInfo, together with serialNumber and androidId; all
     * three stay empty until that method has run once.
     */
    public static String macAddress = "";
    public static String serialNumber = "";
    public static String androidId = "";
    /**
     * Cache for getDeviceInfo: while it is non-empty, getDeviceInfo returns it without reading the
     * device again.
     */
    public static String deviceInfoEncoded = "";
    /**
     * Heap limit in bytes as read by isLowMemory; 0 means it has not been read yet. After
     * isLowMemory has once seen forceLowMemory set, this holds 128 MB for good, even if the flag
     * is cleared later, because the runtime value is only read while this is 0.
     */
    public static long maxMemory = 0;
    public static boolean forceLowMemory = false;

    /**
     * Built once by getCommonParams and handed out as the same mutable map on every call.
     */
    private static Map<String, String> commonParams;
    private static ImageSize imageSize;

    /**
     * Listeners waiting on each URL, shared by preloadImage and loadImageIntoView, so a finished
     * load of a URL through either method notifies listeners registered by both. Every access
     * synchronizes on the map itself. The entry is removed when a load of that URL completes,
     * fails or is cancelled.
     */
    private static HashMap<String, ArrayList<preloadImageCallback>> preloadCallbacks = new HashMap<>();
    /**
     * Same scheme for preloadImageWithStatus, kept in its own map because its callbacks take
     * different arguments.
     */
    private static HashMap<String, ArrayList<preloadImageCallback2>> preloadCallbacks2 = new HashMap<>();

    /**
     * Receives the outcome of preloadImage, loadImageIntoView and loadScaledBitmap; on a hit in
     * the loadScaledBitmap weak cache the view argument is null.
     */
    public interface preloadImageCallback {
        void onLoaded(String imageUri, View view, Bitmap loadedImage);

        void onFailed(String imageUri, View view, FailReason failReason);
    }

    /**
     * Callback of preloadImageWithStatus; onLoaded also reports where the bitmap was expected to
     * come from, judged before the load began.
     */
    public interface preloadImageCallback2 {
        void onStart();

        void onLoaded(String imageUri, Bitmap loadedImage, LoadedFrom loadedFrom);

        void onFailed();
    }

    public static class FeedBackType {
    }

    /**
     * 当内存低于256M时认为是低内存手机
     */
    public static boolean isLowMemory() {
        // The runtime's heap limit is read only on the first call; e.g. a 192 MB limit is cached
        // and gives true, a 512 MB limit gives false.
        if(maxMemory == 0) {
            maxMemory = Runtime.getRuntime().maxMemory();
        }

        // Forcing overwrites the cached value with 128 MB, which is under the 256 MB threshold, so
        // the result is true from here on.
        if (forceLowMemory) {
            maxMemory = 128 * 1024 * 1024;
        }
        return maxMemory <= 256 * 1024 * 1024;
    }

    public static String getDeviceInfo() {

        // An earlier result is reused, so the identifiers are read at most once unless the
        // combined result came back empty.
        if (!TextUtils.isEmpty(deviceInfoEncoded)) {
            return deviceInfoEncoded;
        }
        WifiManager wifiMgr = (WifiManager) BloodEyeApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The MAC address, serial and Android ID are kept in the public static fields as well as
        // combined below.
        macAddress = wifiMgr.getConnectionInfo()
                .getMacAddress();
        serialNumber = Build.SERIAL;
        androidId = Settings.System.getString(BloodEyeApplication.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // The three values are joined with no separator and URL-encoded, so the result can go
        // straight into a query string.
        deviceInfoEncoded = URLEncoder.encode(macAddress + serialNumber + androidId);
        return deviceInfoEncoded;
    }

    /**
     * MD5 of the Android ID, "0" when privacy mode is off
     */
    public static String getAndroidIdMd5(Context context) {
        try {
            if(!BloodEyeApplication.getInstance().isPrivacyEnabled()) {
                return "0";
            }
            return Md5Util.stringMd5(Settings.System.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID));
        } catch (Exception e) {
            // Any exception while reading or hashing the ID gives an empty string;
            // getAndroidIdHashInt then fails to parse that and returns 0.
            return "";
        }

    }

    /**
     * Derives an int from the Android ID in three steps: the hex MD5 from getAndroidIdMd5 is read
     * as a number, that number is written back out in decimal, and the decimal string is hashed
     * with MD5 and then String.hashCode. E.g. an MD5 text of "ff" would become 255, then the
     * hashCode of the MD5 of "255". Privacy off gives 0 directly, and any failure, such as an
     * empty MD5 that BigInteger cannot parse, also gives 0.
     */
    public static int getAndroidIdHashInt(Context context) {
        try {
            if(!BloodEyeApplication.getInstance().isPrivacyEnabled()) {
                return 0;
            }
            String androidIdMd5 = getAndroidIdMd5(context);
            // BigInteger.longValue keeps only the low 64 bits of the 128-bit digest, so the value
            // can be negative.
            long isLong = new BigInteger(androidIdMd5, 16).longValue();
            return Md5Util.stringMd5(String.valueOf(isLong)).hashCode();
        } catch (Exception e) {
            return 0;
        }
    }

    public static void openAppMarket(final Context context, final String appPackageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName("com.android.vending",
                "com.google.android.finsky.activities.MainActivity");
        intent.setData(Uri.parse("market://details?id=" + appPackageName));
        if(startActivitySafely(context, intent)){
            return;
        }

        intent = new Intent(Intent.ACTION_VIEW, Uri
                .parse("https://play.google.com/store/apps/details?id="
                        + appPackageName));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivitySafely(context, intent);
    }

    /**
     * Turns the exception into a result: any exception from startActivity, such as no activity
     * matching the intent, gives false instead of propagating.
     */
    public static boolean startActivitySafely(Context context,Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            //ignore
            return false;
        }
    }


    /**
     * The map is filled once with language, MCC, fixed version strings, API level, model, OS and
     * channel; later calls only refresh countryCode, the one value read again each time.
     * Synchronized so two first callers cannot fill it at once. Callers receive the shared map
     * itself, so any change they make is seen by every later caller.
     */
    public static synchronized Map<String, String> getCommonParams(){
        if(commonParams == null){
            commonParams = new HashMap<>();
        }

        // A non-empty map means the one-time fill has already happened.
        if(!commonParams.isEmpty()){
            commonParams.put("countryCode", URLEncoder.encode(GlobalEnv.getCountryCode()));
            return commonParams;
        }

        Configuration config = BloodEyeApplication.getInstance().getResources().getConfiguration();
        // config.mcc is an int; concatenating it with an empty string makes text of it, e.g. 310
        // becomes "310".
        String mcc = "" + config.mcc;
        String cl = config.locale.getLanguage();
        String api = "" + Build.VERSION.SDK_INT;
        String model = Build.MODEL;
        String channelID = com.cm.crash.Commons.getChannelIdString();

        commonParams.put("cl", cl);
        commonParams.put("mcc", mcc);
        commonParams.put("ver", "3.6.3");
        commonParams.put("vercode", "30630001");
        commonParams.put("api", api);
        commonParams.put("ptvn", "2");
        // The model can contain spaces and other characters that a query string needs encoded, so
        // it is URL-encoded, like the country code.
        commonParams.put("model", URLEncoder.encode(model));
        commonParams.put("os", "android");
        commonParams.put("channelid", channelID);
        commonParams.put("countryCode", URLEncoder.encode(GlobalEnv.getCountryCode()));
        return commonParams;
    }

    public static void checkMainThread(){
        // Throws the same message Android uses for view access from another thread, but only while
        // CommonConflict.hasConflictA is set; otherwise calls from any thread pass.
        if (Looper.myLooper() != Looper.getMainLooper() && CommonConflict.hasConflictA) {
            throw new RuntimeException(
                    "Only the original thread that created a view hierarchy can touch its views.");
        }
    }
    /**
     * use UIL load a image
     */
    public static void preloadImage(final String url, boolean onlyLoadInWifi,  final preloadImageCallback listener) {
        // Registers the listener under the URL, then starts a load. If several calls for one URL
        // overlap, the first load to finish notifies every listener listed so far and removes the
        // entry, so the later loads of that URL find nothing and notify no one; each listener is
        // thus called once. Disk caching is always on, while memory caching follows the
        // onlyLoadInWifi argument.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheOnDisk(true);
        builder.cacheInMemory(onlyLoadInWifi);
        DisplayImageOptions option = builder.build();
        synchronized (preloadCallbacks)
        {
            ArrayList<preloadImageCallback> list = preloadCallbacks.get(url);
            if (list == null)
            {
                list = new ArrayList<preloadImageCallback>();
            }
            // A null listener is still added; the delivery loops skip null entries.
            list.add(listener);
            preloadCallbacks.put(url, list);
        }

        ImageLoader.getInstance().loadImage(url, option, new SimpleImageLoadingListener(){
            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                synchronized (preloadCallbacks)
                {
                    // Cancellation drops every listener for the URL without calling any of them.
                    preloadCallbacks.remove(url);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ArrayList<preloadImageCallback> list;
                synchronized (preloadCallbacks)
                {
                    // The list is taken and removed under the lock and walked outside it, so a
                    // listener that starts a new load of the same URL gets a fresh list instead of
                    // joining the one being delivered.
                    list = preloadCallbacks.get(url);
                    preloadCallbacks.remove(url);
                }

                if (list != null)
                {
                    for (int i = 0; i < list.size(); i++)
                    {
                        preloadImageCallback cb = list.get(i);
                        if (cb != null)
                        {
                            cb.onLoaded(imageUri, view, loadedImage);
                        }
                    }
                    list.clear();
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // After the parent call, the list is handled as on completion, with onFailed in
                // place of onLoaded.
                super.onLoadingFailed(imageUri, view, failReason);
                ArrayList<preloadImageCallback> list;
                synchronized (preloadCallbacks)
                {
                    list = preloadCallbacks.get(url);
                    preloadCallbacks.remove(url);
                }

                if (list != null)
                {
                    for (int i = 0; i < list.size(); i++)
                    {
                        preloadImageCallback cb = list.get(i);
                        if (cb != null)
                        {
                            cb.onFailed(imageUri, view, failReason);
                        }
                    }
                    list.clear();
                }
            }
        });
    }

    /**
     * Works like preloadImage with its own callback map, and adds two things: onStart, sent only
     * to the callback passed to this call, and a LoadedFrom value passed with onLoaded.
     */
    public static void preloadImageWithStatus(final String url, boolean onlyLoadInWifi,
                                              final preloadImageCallback2 callback) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheOnDisk(true);
        builder.cacheInMemory(onlyLoadInWifi);
        DisplayImageOptions option = builder.build();
        synchronized (preloadCallbacks2)
        {
            ArrayList<preloadImageCallback2> list = preloadCallbacks2.get(url);
            if (list == null)
            {
                list = new ArrayList<preloadImageCallback2>();
            }
            list.add(callback);
            preloadCallbacks2.put(url, list);
        }
        // UIL's onLoadingComplete tells no source, so it is found before the load starts.
        final LoadedFrom loadedFrom = !MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache()).isEmpty() ? LoadedFrom.MEMORY_CACHE
                : DiskCacheUtils.findInCache(url, ImageLoader.getInstance().getDiskCache()) != null ? LoadedFrom.DISC_CACHE : LoadedFrom.NETWORK;

        ImageLoader.getInstance().loadImage(url, option, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {

                // Only this call's callback hears the start; callbacks added by other calls for
                // the same URL receive only onLoaded or onFailed.
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                synchronized (preloadCallbacks2) {
                    // As in preloadImage, cancellation clears the waiting callbacks without
                    // notifying them.
                    preloadCallbacks2.remove(url);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ArrayList<preloadImageCallback2> list;
                synchronized (preloadCallbacks2) {
                    list = preloadCallbacks2.get(url);
                    preloadCallbacks2.remove(url);
                }

                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        preloadImageCallback2 cb = list.get(i);
                        if (cb != null) {
                            cb.onLoaded(imageUri, loadedImage, loadedFrom);
                        }
                    }
                    list.clear();
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                ArrayList<preloadImageCallback2> list;
                synchronized (preloadCallbacks2) {
                    list = preloadCallbacks2.get(url);
                    preloadCallbacks2.remove(url);
                }

                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        preloadImageCallback2 cb = list.get(i);
                        if (cb != null) {
                            // onFailed takes no arguments, so the FailReason is not passed on.
                            cb.onFailed();
                        }
                    }
                    list.clear();
                }
            }
        });
    }

    public static void loadImageIntoView(final String url,final ImageView imageView, final preloadImageCallback listener){
        // Displays the URL into the given ImageView with memory and disk caching, and shares
        // preloadCallbacks with preloadImage, so its listener can be notified by a preloadImage
        // load of the same URL and the other way round. An empty URL returns at once, and the
        // listener is then neither registered nor called.
        if(TextUtils.isEmpty(url)){
            return;
        }
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheOnDisk(true);
        builder.cacheInMemory(true);
        DisplayImageOptions option = builder.build();

        synchronized (preloadCallbacks)
        {
            ArrayList<preloadImageCallback> list = preloadCallbacks.get(url);
            if (list == null)
            {
                list = new ArrayList<preloadImageCallback>();
            }
            list.add(listener);
            preloadCallbacks.put(url, list);
        }

        ImageLoader.getInstance().displayImage(url, imageView, option, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                synchronized (preloadCallbacks)
                {
                    preloadCallbacks.remove(url);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ArrayList<preloadImageCallback> list;
                synchronized (preloadCallbacks)
                {
                    list = preloadCallbacks.get(url);
                    preloadCallbacks.remove(url);
                }

                if (list != null)
                {
                    for (int i = 0; i < list.size(); i++)
                    {
                        preloadImageCallback cb = list.get(i);
                        if (cb != null)
                        {
                            cb.onLoaded(imageUri, view, loadedImage);
                        }
                    }
                    list.clear();
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                ArrayList<preloadImageCallback> list;
                synchronized (preloadCallbacks)
                {
                    list = preloadCallbacks.get(url);
                    preloadCallbacks.remove(url);
                }

                if (list != null)
                {
                    for (int i = 0; i < list.size(); i++)
                    {
                        preloadImageCallback cb = list.get(i);
                        if (cb != null)
                        {
                            cb.onFailed(imageUri, view, failReason);
                        }
                    }
                    list.clear();
                }
            }
        });
    }

    /**
     * 根据所给的url和指定的ImageSize返回一个Bitmap，优先从内存缓存中取值
     */
    public static void loadScaledBitmap(final String url, final ImageSize size,
                                        boolean onlyLoadInWifi,
                                        final Commons.preloadImageCallback listener) {
        // The key pairs the URL with the requested size, as the URL, a comma and the size's
        // toString text. A null URL gives an empty key, which skips both the lookup here and the
        // storing after the load.
        String cacheKey;
        if (url != null) {
            cacheKey = url + "," + size.toString();
        } else {
            cacheKey = "";
        }
        SimpleBitmapCache simpleBitmapCache = SimpleBitmapCache.getInstance();
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(cacheKey)) {
            // The lookup holds only the read lock; a cleared or recycled entry is marked stale,
            // and its removal, which needs the write lock, happens after the read lock is
            // released.
            simpleBitmapCache.lock.readLock().lock();
            WeakReference<Bitmap> reference = simpleBitmapCache.cacheMap.get(cacheKey);
            boolean stale = false;
            Bitmap found;
            if (reference != null) {
                found = reference.get();
                if (found == null || found.isRecycled()) {
                    stale = true;
                }
            } else {
                found = null;
            }
            simpleBitmapCache.lock.readLock().unlock();
            if (stale) {
                // drop the cleared or recycled entry
                if (!TextUtils.isEmpty(cacheKey)) {
                    simpleBitmapCache.lock.writeLock().lock();
                    if (simpleBitmapCache.cacheMap.remove(cacheKey) != null) {
                        // keyQueue holds the order in which keys were added; the key is taken out
                        // of it too, so it no longer counts toward eviction.
                        simpleBitmapCache.keyQueue.remove(cacheKey);
                    }
                    simpleBitmapCache.lock.writeLock().unlock();
                }
            } else {
                bitmap = found;
            }
        }
        final Bitmap cached = bitmap;
        final String cacheKey2 = cacheKey;
        if (cached != null) {
            // A hit is still delivered through MainThreadHandler.post, so the listener runs later
            // on the main thread, never inside this call, and gets null as the view.
            MainThreadHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (listener != null) {
                        listener.onLoaded(url, null, cached);
                    }
                }
            });
            return;
        }
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // Here disk caching follows onlyLoadInWifi while memory caching is always on, the reverse
        // of preloadImage.
        builder.cacheOnDisk(onlyLoadInWifi);
        builder.cacheInMemory(true);
        DisplayImageOptions option = builder.build();
        // NonViewAware with the target size and CROP has the loader decode for that size with no
        // real view attached.
        ImageLoader.getInstance().displayImage(url,
                new NonViewAware(size, ViewScaleType.CROP), option,
                new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (listener != null) {
                            if (loadedImage != null) {
                                // Scaling happens only when the bitmap is larger than the target
                                // in both dimensions and the target is positive, and it goes to
                                // exactly the target size, ignoring aspect ratio. E.g. 400x300 for
                                // a 100x100 target becomes 100x100, while 120x90 for the same
                                // target stays as it is because 90 is not above 100.
                                if (loadedImage.getWidth() > size.getWidth() && loadedImage.getHeight() > size.getHeight()) {
                                    if (size.getWidth() > 0 && size.getHeight() > 0) {
                                        loadedImage = Bitmap.createScaledBitmap(loadedImage, size
                                                .getWidth(), size.getHeight(), true);
                                    }
                                }
                                // Only bitmaps of at most 128 pixels each way enter the weak
                                // cache: the scaled 100x100 and the unscaled 120x90 from the
                                // example above both qualify, a 200x200 result would not.
                                if (loadedImage != null && loadedImage.getWidth() <= 128 && loadedImage.getHeight() <= 128) {
                                    SimpleBitmapCache cache = SimpleBitmapCache.getInstance();
                                    if (!TextUtils.isEmpty(cacheKey2) && loadedImage != null) {
                                        cache.lock.writeLock().lock();
                                        int sizeBefore = cache.cacheMap.size();
                                        cache.cacheMap.put(cacheKey2, new WeakReference<Bitmap>(loadedImage));
                                        int sizeAfter = cache.cacheMap.size();
                                        // keyQueue gains a key only when the map grew, so
                                        // replacing the bitmap of an existing key does not queue
                                        // that key twice.
                                        if (sizeAfter > sizeBefore) {
                                            cache.keyQueue.add(cacheKey2);
                                            // keep at most 20 entries, evicting the oldest key
                                            if (sizeAfter > 20) {
                                                // E.g. storing a 21st distinct key makes the size
                                                // 21, so the oldest key is taken from the queue and
                                                // removed from the map, leaving 20.
                                                String eldestKey = cache.keyQueue.poll();
                                                cache.cacheMap.remove(eldestKey);
                                            }
                                        }
                                        cache.lock.writeLock().unlock();
                                    }
                                }
                            }
                            if (loadedImage != null) {
                                listener.onLoaded(imageUri, view, loadedImage);
                            } else {
                                // A completion without a bitmap reaches the listener as a failure
                                // of type UNKNOWN, so a null result goes to onFailed rather than
                                // onLoaded.
                                FailReason failReason = new FailReason(FailReason.FailType.UNKNOWN,
                                        new Throwable("Possible ImageLoader bug"));
                                listener.onFailed(imageUri, view, failReason);
                            }
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        if (listener != null) {
                            listener.onFailed(imageUri, view, failReason);
                        }
                    }
                });
    }

    /**
     * 根据所给的url从ImageLoader中尝试取一个缓存中的Bitmap
     */
    public static Bitmap getCachedBitmap(final Context context, final String url) {
        // Builds the memory-cache key the loader uses for this URL at full screen size and reads
        // it directly, without starting a load; it finds a bitmap only if one was cached under
        // exactly that size. An empty URL gives null at once.
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        String cacheKey = MemoryCacheUtils.generateKey(url, new ImageSize(width, height));
        return ImageLoader.getInstance().getMemoryCache().get(cacheKey);
    }

    /**
     * Builds the invite details page URL.
     */
    public static String getInviteDetailsUrl() {
        // The page path and a uid query are appended to the web host, followed by the area and
        // language pair, e.g. host + /media/invitev2/invite_details.html?uid=123&area=US&lan=en.
        String urlPrefix = ServerAddressUtils.WEB_HOST;
        if (CommonConflict.hasConflictA) {
        }
        return urlPrefix + "/media/invitev2/invite_details.html"
                + String.format("?uid=%s", AccountManager.getInstance().getUid())
                + "&"
                + getAreaLanguageParams();
    }

    /**
     * Like getInviteDetailsUrl, but the query also carries the session token and the hashed
     * Android ID, which is "0" when privacy is not enabled.
     */
    public static String getInviteListUrl() {
        String urlPrefix = ServerAddressUtils.WEB_HOST;
        if (CommonConflict.hasConflictA) {
        }
        return urlPrefix
                + "/media/play/invitelist.html?"
                + String.format("uid=%s&token=%s&deviceid=%s",
                AccountManager.getInstance().getUid(), SessionManager
                        .getInstance().getToken(),
                Commons.getAndroidIdMd5(BloodEyeApplication.getInstance()))
                + "&"
                + getAreaLanguageParams();
    }

    public static String getAuthenticatedUrl() {
        // Appends the uid, token, deviceid, area and lan query to the fixed auth page address;
        // that address must not already have a query, as a "?" is always added.
        return ServerAddressUtils.AUTH_PAGE_URL + String.format("?uid=%s&token=%s&deviceid=%s",
                AccountManager.getInstance().getUid(), SessionManager.getInstance()
                        .getToken(),
                Commons.getAndroidIdMd5(BloodEyeApplication.getInstance())) + "&"
                + getAreaLanguageParams();
    }

    public static String getAreaLanguageParams() {
        // Gives the area and language pair without a leading separator, e.g. area=US&lan=en, so
        // callers add "?" or "&" themselves. The language comes from the default locale, not from
        // the app's resource configuration.
        return String.format("area=%s&lan=%s", GlobalEnv.getCountryCode(), Locale
                .getDefault().getLanguage());
    }

    /**
     * 在后面加上统一的参数
     * <p/>
     * uid=xxx&token=xxx&deviceid=xxx&area=xxx&lan=xxx
     *
     * @param url 要访问的url
     * @return 添加url后的返回结果
     */
    public static String appendCommonParams(String url) {
        // An empty URL yields an empty string rather than a bare query.
        if (TextUtils.isEmpty(url)) {
            return "";
        }

        // The query starts with "?", so url must not already contain one; the values are formatted
        // in as they are, with no URL encoding.
        return url + String.format("?uid=%s&token=%s&deviceid=%s&area=%s&lan=%s",
                AccountManager.getInstance().getUid(),
                SessionManager.getInstance().getToken(),
                getAndroidIdMd5(BloodEyeApplication.getInstance()),
                GlobalEnv.getCountryCode(),
                Locale.getDefault().getLanguage());
    }

    public static int getLevelIconRes(int level) {
        // The level is first clamped to 1..99, so 0 or a negative level gets the 1-4 icon and
        // anything above 99 gets the level_90 icon; e.g. 25 falls in 20-29 and gives level_20. Up
        // to 19 the bands are five levels wide, from 20 on they are ten.
        level = Math.max(Math.min(level, 99), 1);
        int levelIconResId = 0;
        if (level <= 4) {
            levelIconResId = R.drawable.level_1_4;
        } else if (level <= 9) {
            levelIconResId = R.drawable.level_5_9;
        } else if (level <= 14) {
            levelIconResId = R.drawable.level_10_14;
        } else if (level <= 19) {
            levelIconResId = R.drawable.level_15_19;
        } else if (level <= 29) {
            levelIconResId = R.drawable.level_20;
        } else if (level <= 39) {
            levelIconResId = R.drawable.level_30;
        } else if (level <= 49) {
            levelIconResId = R.drawable.level_40;
        } else if (level <= 59) {
            levelIconResId = R.drawable.level_50;
        } else if (level <= 69) {
            levelIconResId = R.drawable.level_60;
        } else if (level <= 79) {
            levelIconResId = R.drawable.level_70;
        } else if (level <= 89) {
            levelIconResId = R.drawable.level_80;
        } else {
            levelIconResId = R.drawable.level_90;
        }

        return levelIconResId;
    }

    public static Bitmap createLevelBadge(int level) {
        // Draws the level number over its level icon: the icon is decoded, copied onto a new ARGB
        // bitmap of the same size, and the number is written on top in bold. If decoding gives
        // null, null is returned.
        Context bloodEyeApplication = BloodEyeApplication.getInstance();
        Resources resources = bloodEyeApplication.getResources();
        Bitmap levelIconBitmap;
        // 特权图标直接显示
        if (level == R.drawable.ulevel_prerogative) {
            // A level equal to the ulevel_prerogative resource id returns that drawable as
            // decoded, with no number drawn on it.
            levelIconBitmap = BitmapFactory.decodeResource(resources, R.drawable.ulevel_prerogative);
            return levelIconBitmap;
        }
        levelIconBitmap = BitmapFactory.decodeResource(resources, getLevelIconRes(level));
        if (levelIconBitmap == null) {
            return levelIconBitmap;
        }
        int iconHeight = levelIconBitmap.getHeight();
        int iconWidth = levelIconBitmap.getWidth();

        // Positions are fractions of the icon size; e.g. a 96x48 icon gives startPos 8 and
        // startHeight 24, so the text size is 24 + 24 / 3 = 32.
        int startPos = iconWidth / 12;
        int startHeight = iconHeight / 2;

        // create a new levelBitmap
        String levelText = String.valueOf(level);
        Bitmap levelBitmap = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(levelBitmap);


        Paint p = new Paint();
        p.setAntiAlias(true);
        // 将背景图画到画布上
        p.setColor(Color.parseColor("#FFFFFFFF"));
        canvas.drawBitmap(levelIconBitmap, 0, 0, p);
        p.setTextSize(startHeight + startHeight / 3);
        // 计算画布居中的坐标
        Paint.FontMetrics fm = p.getFontMetrics();
        // ascent is negative and descent positive, so subtracting their sum and halving puts the
        // text's visual middle on the icon's middle; e.g. height 48 with ascent -30 and descent 8
        // gives (48 + 22) / 2 = 35 as the baseline.
        float py = (iconHeight - (fm.ascent + fm.descent)) / 2;

        int offsetX = startPos;
        // 个位数时向右偏移
        if (levelText.length() == 1) {
            offsetX = startPos;
        }
        // 当为十位数时不用偏移
        else if (levelText.length() == 2) {
            offsetX = 0;
        }
        // 三位数时向左偏移并调整字体大小
        else if (levelText.length() == 3) {
            // Three digits shift left by a sixteenth of the width and use a smaller size; e.g. for
            // 96x48, offsetX is -6 and the text size is 48 / 5 + 48 / 3 = 9 + 16 = 25.
            offsetX = -iconWidth / 16;
            p.setTextSize(iconHeight / 5 + iconHeight / 3);
        }

        // The paint keeps its default left alignment, so px is where the text starts, e.g. 48 + 8
        // = 56 for one digit on a 96-wide icon. The number drawn is the raw level, not the clamped
        // one used to pick the icon.
        int px = iconWidth / 2 + offsetX;
        p.setStrokeWidth(DimenUtils.dpToPx(3));
        p.setTypeface(Typeface.DEFAULT_BOLD);

        canvas.drawText(String.valueOf(level), px, py, p);
        return levelBitmap;
    }

    /**
     * Makes a pill-shaped label sized to the text, 20 dp wider and 10 dp taller than its bounds.
     * If that width reaches 170 dp, characters are dropped from the end until text plus padding is
     * below 170 dp; then "..." is added and the width measured again, so the final width includes
     * the ellipsis. The height stays that of the original text.
     */
    public static Bitmap createTextBubble(String text, int bgColor, int borderColor, int textSize) {
        Context ctx = BloodEyeApplication.getInstance();
        Resources res = ctx.getResources();

        text = TextUtils.isEmpty(text) ? " " : text; //防止文本为空字符串，导致图片宽度为0，后面无法绘制文字
        Rect rect = new Rect();

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setTextSize(textSize);
        p.getTextBounds(text, 0, text.length(), rect);

        int bubbleWidth = rect.width() + DimenUtils.dpToPx(20);
        int bubbleHeight = rect.height() + DimenUtils.dpToPx(10);
        if (bubbleWidth >= DimenUtils.dpToPx(170)) {
            do {
                text = text.substring(0, text.length() - 1);
                p.getTextBounds(text, 0, text.length(), rect);
            } while (rect.width() + DimenUtils.dpToPx(20) >= DimenUtils.dpToPx(170));
            text += "...";
            p.getTextBounds(text, 0, text.length(), rect);
            bubbleWidth = rect.width() + DimenUtils.dpToPx(20);
        }


        Bitmap bubbleBitmap = Bitmap.createBitmap(bubbleWidth, bubbleHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bubbleBitmap);
        p.setColor(bgColor);
        p.setStyle(Paint.Style.FILL);
        RectF rectf = new RectF(0, 0, bubbleWidth, bubbleHeight);
        // This rectangle is inset by 3 px and filled with borderColor over the bgColor fill, so
        // bgColor shows only as a 3 px rim around it.
        RectF rectf2 = new RectF(3, 3, bubbleWidth - 3, bubbleHeight - 3);
        // Corner radii equal to the whole width, far above half the height, round both ends fully.
        canvas.drawRoundRect(rectf, bubbleWidth, bubbleWidth, p);
        p.setColor(borderColor);
        canvas.drawRoundRect(rectf2, bubbleWidth, bubbleWidth, p);

        // The text is dark grey whatever colours are passed in; it starts 10 dp from the left and
        // is centred vertically with the same ascent/descent formula as the level badge.
        p.setColor(0xFF333333);
        // 计算画布居中的坐标
        Paint.FontMetrics fm = p.getFontMetrics();
        float px = DimenUtils.dpToPx(10);
        float py = (bubbleHeight - (fm.ascent + fm.descent)) / 2;
        canvas.drawText(text, px, py, p);
        return bubbleBitmap;
    }

    /**
     * Like createTextBubble but with no truncation or rim: a filled pill in a fixed colour with
     * white text, plus 20 dp of extra height at the bottom where the arrow drawable is drawn,
     * centred horizontally.
     */
    public static Bitmap createMapMarkerBitmap(String text, int textSize) {
        Context ctx = BloodEyeApplication.getInstance();
        Resources res = ctx.getResources();

        text = TextUtils.isEmpty(text) ? " " : text; //防止文本为空字符串，导致图片宽度为0，后面无法绘制文字
        Rect rect = new Rect();

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setTextSize(textSize);
        p.getTextBounds(text, 0, text.length(), rect);

        int bubbleWidth = rect.width() + DimenUtils.dpToPx(20);
        // E.g. text bounds of 100x20 px on a device where 1 dp is 2 px give a 140x80 bitmap: 40 px
        // of height for the pill and 40 px below it for the arrow.
        int bubbleHeight = rect.height() + DimenUtils.dpToPx(10) + DimenUtils.dpToPx(20);

        int bgColor = 0xFFFF42FF;

        Bitmap bubbleBitmap = Bitmap.createBitmap(bubbleWidth, bubbleHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bubbleBitmap);
        p.setColor(bgColor);
        p.setStyle(Paint.Style.FILL);
        RectF rectf = new RectF(0, 0, bubbleWidth, bubbleHeight - DimenUtils.dpToPx(20));
        canvas.drawRoundRect(rectf, bubbleWidth, bubbleWidth, p);

        p.setColor(bgColor);

        Bitmap arrowBitmap = BitmapFactory.decodeResource(res, R.drawable.map_marker_arrow);
        int arrowWidth = arrowBitmap.getWidth();
        // The arrow's top edge meets the pill's bottom, and its left edge is moved back by half
        // its width so it sits on the centre line.
        canvas.drawBitmap(arrowBitmap, bubbleWidth / 2 - arrowWidth / 2, bubbleHeight - DimenUtils.dpToPx(20), p);

        p.setColor(0xFFFFFFFF);
        // 计算画布居中的坐标
        Paint.FontMetrics fm = p.getFontMetrics();
        float px = DimenUtils.dpToPx(10);
        // The 20 dp arrow area is left out of the centring, so the text sits in the middle of the
        // pill alone.
        float py = (bubbleHeight - DimenUtils.dpToPx(20) - (fm.ascent + fm.descent)) / 2;
        canvas.drawText(text, px, py, p);
        return bubbleBitmap;
    }

    public static Bitmap createGenderAgeBadge(String sex, String old, ImageView imageView) {
        // Renders the gender_and_old_view layout off-screen into a bitmap sized from imageView's
        // current width and height, which are both 0 until that view has been laid out. When the
        // gender has no icon (getGenderIcon gives -1) the icon is hidden and only the age fills a
        // box of half the width; otherwise the icon goes in the left half and the age in the right
        // half.
        View view = View.inflate(BloodEyeApplication.getInstance().getApplicationContext(), R.layout.gender_and_old_view, null);
        ImageView genderImage = (ImageView) view.findViewById(R.id.gender_image);
        TextView oldTv = (TextView) view.findViewById(R.id.old_tv);

        int res = AccountInfo.getGenderIcon(sex, 3);
        if (res == -1) {

            int width = imageView.getWidth() / 2;
            int height = imageView.getHeight();
            view.measure(width, height);
            view.layout(0, 0, width, height);
            int contentSize = height * 6 / 7; //内容占高度的6/7
            // Content is centred in the half width; e.g. an 84x42 view gives width 42, contentSize
            // 36, left and top 3, so the text box spans 3..39 both ways.
            int left = (width - contentSize) / 2;
            int top = (height - contentSize) / 2;
            int right = width - left;
            int bottom = top + contentSize;
            genderImage.setVisibility(View.GONE);
            oldTv.measure(right - left, bottom - top);
            oldTv.layout(left, top, right, bottom);
            // In this branch the text is half the content height, e.g. 18 px for contentSize 36,
            // converted to sp; the icon branch uses four fifths instead.
            oldTv.setTextSize(DimenUtils.pxToSp(contentSize / 2));
            oldTv.setText(old);
        } else {
            int width = imageView.getWidth();
            int height = imageView.getHeight();
            view.measure(width, height);
            view.layout(0, 0, width, height);
            int contentSize = height * 6 / 7; //内容占高度的6/7
            int halfWidth = width / 2;
            // E.g. width 100 and height 42 give contentSize 36, halfWidth 50, marginX 7 and top 3:
            // the icon spans 7..43 and the age text 57..93, both from 3 to 39 in height, with a
            // text size of 28 px.
            int marginX = (halfWidth - contentSize) / 2;
            int top = (height - contentSize) / 2;
            int imageRight = marginX + contentSize;
            int bottom = top + contentSize;
            int textLeft = halfWidth + marginX;
            int textRight = width - marginX;
            int contentHeight = bottom - top;

            genderImage.measure(imageRight - marginX, contentHeight);
            genderImage.layout(marginX, top, imageRight, bottom);
            oldTv.measure(textRight - textLeft, contentHeight);
            oldTv.layout(textLeft, top, textRight, bottom);
            genderImage.setImageResource(res);
            oldTv.setTextSize(DimenUtils.pxToSp(contentSize * 4 / 5));
            oldTv.setText(old);
        }
        // The returned bitmap is the view's drawing cache, built from the manual measure and
        // layout above, so it belongs to that inflated view.
        view.buildDrawingCache();
        return view.getDrawingCache();
    }

    public static Bitmap createGenderAgeBadgeSized(String sex, String old, int width, int height) {
        // Same rendering as createGenderAgeBadge, but the size is given directly, so no view has
        // to be laid out first. In the branch without an icon the text size is four fifths of the
        // content height, not half.
        View view = View.inflate(BloodEyeApplication.getInstance().getApplicationContext(), R.layout.gender_and_old_view, null);
        ImageView genderImage = (ImageView) view.findViewById(R.id.gender_image);
        TextView oldTv = (TextView) view.findViewById(R.id.old_tv);

        int res = AccountInfo.getGenderIcon(sex, 3);
        if (res == -1) {

            int halfWidth = width / 2;
            view.measure(halfWidth, height);
            view.layout(0, 0, halfWidth, height);
            int contentSize = height * 6 / 7; //内容占高度的6/7
            // E.g. width 84 and height 42 give halfWidth 42 and contentSize 36, and the text box
            // runs from 3 to 39 in both directions.
            int left = (halfWidth - contentSize) / 2;
            int top = (height - contentSize) / 2;
            int right = halfWidth - left;
            int bottom = top + contentSize;
            genderImage.setVisibility(View.GONE);
            oldTv.measure(right - left, bottom - top);
            oldTv.layout(left, top, right, bottom);
            oldTv.setTextSize(DimenUtils.pxToSp(contentSize * 4 / 5));
            oldTv.setText(old);
        } else {
            view.measure(width, height);
            view.layout(0, 0, width, height);
            int contentSize = height * 6 / 7; //内容占高度的6/7
            int halfWidth = width / 2;
            int marginX = (halfWidth - contentSize) / 2;
            int top = (height - contentSize) / 2;
            int imageRight = marginX + contentSize;
            int bottom = top + contentSize;
            int textLeft = halfWidth + marginX;
            int textRight = width - marginX;
            int contentHeight = bottom - top;

            genderImage.measure(imageRight - marginX, contentHeight);
            genderImage.layout(marginX, top, imageRight, bottom);
            oldTv.measure(textRight - textLeft, contentHeight);
            oldTv.layout(textLeft, top, textRight, bottom);
            genderImage.setImageResource(res);
            oldTv.setTextSize(DimenUtils.pxToSp(contentSize * 4 / 5));
            oldTv.setText(old);
        }
        view.buildDrawingCache();
        return view.getDrawingCache();
    }

    private static boolean hasStoragePermission() {
        // Before Android 6.0 (API 23) storage permissions are granted at install, so this returns
        // true without checking; from 6.0 on, both read and write external storage must be
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasWriteContactsPermission = PermissionChecker.checkSelfPermission(BloodEyeApplication.getInstance().getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int hasReadContactsPermission = PermissionChecker.checkSelfPermission(BloodEyeApplication.getInstance().getApplicationContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED
                    || hasReadContactsPermission != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    //在android 6.0读不到存储的权限，这里做兼容处理
    public static File getStorageDir(String type) {
        // An empty type asks for the base directory: the external app files directory when storage
        // permission is granted, else the internal cache directory. This branch returns
        // getExternalFilesDir's result as it is, which can be null.
        if (TextUtils.isEmpty(type)) {
            if (hasStoragePermission()) {
                return BloodEyeApplication.getInstance().getExternalFilesDir(type);
            } else {
                return BloodEyeApplication.getInstance().getCacheDir();
            }
        }

        File f;
        if (hasStoragePermission()) {
            f = BloodEyeApplication.getInstance().getExternalFilesDir(type);
        } else {
            // Without permission a subfolder named after type inside the cache directory is used;
            // this code only builds the File and does not create the folder.
            f = new File(BloodEyeApplication.getInstance().getCacheDir(), type);
        }
        // getExternalFilesDir returns null when external storage is unavailable, so that case
        // falls back to the same cache subfolder.
        if (f == null) {
            f = new File(BloodEyeApplication.getInstance().getCacheDir(), type);
        }
        return f;
    }

    public static int getLiveMeIconRes(int level, int type) {
        // Clamps the level to 1..16 and indexes the table chosen by type: 1 picks the primary
        // table, any other type the secondary. E.g. level 0 reads index 1 and level 40 reads index
        // 16, so index 0 is never read.
        long level0 = Math.max(level, 1);
        long level1 = Math.min(level0, 16);

        switch (type) {
            case 1:
                return liveMeIconsPrimary[(int) level1];
            default:
                return liveMeIconsSecondary[(int) level1];
        }
    }

    /**
     * 17 entries, so indices 1..16 match clamped levels directly; every entry is the same
     * drawable, so the result does not vary with level.
     */
    private static final int[] liveMeIconsPrimary = {
            R.drawable.live_me_icon,
            R.drawable.live_me_icon,
            R.drawable.live_me_icon,
            R.drawable.live_me_icon,
            R.drawable.live_me_icon,
            R.drawable.live_me_icon,
            R.drawable.live_me_icon,
            R.drawable.live_me_icon,
            R.drawable.live_me_icon,
            R.drawable.live_me_icon,
            R.drawable.live_me_icon,
            R.drawable.live_me_icon,
            R.drawable.live_me_icon,
            R.drawable.live_me_icon,
            R.drawable.live_me_icon,
            R.drawable.live_me_icon,
            R.drawable.live_me_icon,
    };


    /**
     * Same layout as liveMeIconsPrimary, also one drawable throughout.
     */
    private static final int[] liveMeIconsSecondary = {
            R.drawable.live_me_icon,
            R.drawable.live_me_icon,
            R.drawable.live_me_icon,
            R.drawable.live_me_icon,
            R.drawable.live_me_icon,
            R.drawable.live_me_icon,
            R.drawable.live_me_icon,
            R.drawable.live_me_icon,
            R.drawable.live_me_icon,
            R.drawable.live_me_icon,
            R.drawable.live_me_icon,
            R.drawable.live_me_icon,
            R.drawable.live_me_icon,
            R.drawable.live_me_icon,
            R.drawable.live_me_icon,
            R.drawable.live_me_icon,
            R.drawable.live_me_icon,
    };

    public static int getClassLevelBackground(int level) {
        // Uses the same 1..16 clamp: levels 1-3 get the base background, each further three levels
        // step up one background (4-6, 7-9, 10-12, 13-15), and level 16 and above get the level 6
        // background.
        long level0 = Math.max(level, 1);
        long level1 = Math.min(level0, 16);
        return classLevelBackgrounds[(int) level1];
    }

    /**
     * Index 0 only keeps positions equal to levels and is never read.
     */
    private static final int[] classLevelBackgrounds = {
            R.drawable.my_attribute_class_level_bg,
            R.drawable.my_attribute_class_level_bg,
            R.drawable.my_attribute_class_level_bg,
            R.drawable.my_attribute_class_level_bg,
            R.drawable.my_attribute_class_level_2_bg,
            R.drawable.my_attribute_class_level_2_bg,
            R.drawable.my_attribute_class_level_2_bg,
            R.drawable.my_attribute_class_level_3_bg,
            R.drawable.my_attribute_class_level_3_bg,
            R.drawable.my_attribute_class_level_3_bg,
            R.drawable.my_attribute_class_level_4_bg,
            R.drawable.my_attribute_class_level_4_bg,
            R.drawable.my_attribute_class_level_4_bg,
            R.drawable.my_attribute_class_level_5_bg,
            R.drawable.my_attribute_class_level_5_bg,
            R.drawable.my_attribute_class_level_5_bg,
            R.drawable.my_attribute_class_level_6_bg,
    };

    public static int getClassLevelTitleRes(int level) {
        // Level n maps to title n for 1..16; e.g. 0 or below gives title 1 and 20 gives title 16.
        long level0 = Math.max(level, 1);
        long level1 = Math.min(level0, 16);
        return classLevelTitles[(int) level1];
    }

    private static final int[] classLevelTitles = {
            R.string.broadcaster_class_level_1,
            R.string.broadcaster_class_level_1,
            R.string.broadcaster_class_level_2,
            R.string.broadcaster_class_level_3,
            R.string.broadcaster_class_level_4,
            R.string.broadcaster_class_level_5,
            R.string.broadcaster_class_level_6,
            R.string.broadcaster_class_level_7,
            R.string.broadcaster_class_level_8,
            R.string.broadcaster_class_level_9,
            R.string.broadcaster_class_level_10,
            R.string.broadcaster_class_level_11,
            R.string.broadcaster_class_level_12,
            R.string.broadcaster_class_level_13,
            R.string.broadcaster_class_level_14,
            R.string.broadcaster_class_level_15,
            R.string.broadcaster_class_level_16,
    };

    public static void sendFeedback(final Activity activity, final int feedBackType, final String title) {
        // Builds and launches the email on the UI thread: directly when already there, otherwise
        // posted to a handler on the main looper, so it runs later, after this method has
        // returned.
        if (RuntimeCheck.isUiThread()) {
            sendFeedbackEmail(activity, feedBackType, title);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    sendFeedbackEmail(activity, feedBackType, title);
                }
            });
        }
    }

    private static void sendFeedbackEmail(Activity activity, final int feedBackType, final String title) {
        // The recipient depends on the country of the activity's locale, with one address for TW
        // and another for every other country.
        String[] recipients = new String[]{
                activity.getResources().getConfiguration().locale.getCountry().equalsIgnoreCase("TW") ? "support-tw@feedback.example"
                        : "support@feedback.example",
        };
        final String defaultTitle = activity.getString(R.string.FeedBack_title);
        StringBuilder builder = new StringBuilder();
        // 内容使用本地化文字
        builder.append(activity.getString(R.string.FeedBack_tips_content)).append("\n\n\n\n\n\n").append(buildDebugInfo()).append("\n\n\n");
        String body = builder.toString();
        String t = TextUtils.isEmpty(title) ? defaultTitle : title;
        // E.g. type 3 with no title gives "[Android]:3:" followed by the localized default title.
        String subject = String.format("[Android]:%d:%s", feedBackType, t);
        File file = null;
        // The debug bundle is generated first so that its zip path can be read afterwards; if no
        // existing zip results, the fallback is a log file path under the log temp directory,
        // which is used without checking that the file exists.
        DebugInfoGen.generateDebugInfo();
        String debugInfoZipPath = DebugInfoGen.getDebugInfoZipPath();
        if (!TextUtils.isEmpty(debugInfoZipPath)) {
            file = new File(debugInfoZipPath);
        }
        if ((file == null || !file.exists()) && Environment.getExternalStorageDirectory() != null) {
            file = new File(LogHelper.getLogFileTempPath(), "/logs/0.log");
        }

        Intent emailTool = new Intent(android.content.Intent.ACTION_SEND);
        emailTool.setType("plain/text");
        emailTool.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
        emailTool.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailTool.putExtra(android.content.Intent.EXTRA_TEXT, body);
        // With an attachment the type becomes a generic binary stream, and the file is passed as a
        // URI from ShareProvider.
        if (file != null) {
            emailTool.setType("application/octet-stream");
            ShareProvider shareProvider = ShareProvider.INSTANCE;
            emailTool.putExtra(Intent.EXTRA_STREAM, shareProvider.getUriForFile(file));
        }
        // A chooser with no title lets the user pick which app sends the mail.
        activity.startActivity(Intent.createChooser(emailTool, null));
    }

    private static String buildDebugInfo() {
        // Each line is a label padded to one width followed by a value. An exception at any step
        // ends the report at the lines already appended, which are still returned.
        StringBuilder builder = new StringBuilder();
        try {
            Context context = BloodEyeApplication.getInstance().getApplicationContext();

            builder.append("DeviceModel:   ").append(getSystemProperty("ro.product.model", "unknown")).append("\n");
            builder.append("fingerprint:   ").append(getSystemProperty("ro.build.fingerprint", "unknown")).append("\n");
            builder.append("SystemVersion: ").append(getSystemProperty("ro.build.version.release", "unknown")).append("\n");
            builder.append("Launcher:      ").append(SystemUtils.getLauncherName(context)).append("\n");
            builder.append("CMVersion:     ").append(KInfocCommon.getAppVersion(context, context.getClass())).append("\n");
            builder.append("aid:           ").append(SystemUtils.getAndroidId(context)).append("\n");
            builder.append("prodid:        2").append("\n");
            builder.append("cn:            ").append(com.cm.crash.Commons.getChannelIdString()).append("\n");
            builder.append("sdk:           ").append(getSystemProperty("ro.build.version.sdk", "unknown")).append("\n");
            builder.append("mcc:           ").append(KInfocCommon.getMcc(context)).append("\n");
            builder.append("firstInstTime: ").append(ServiceConfigManager.getInstance(context).getLongPref("cm_first_install_time", 0L)).append("\n");
            builder.append("uid:           ").append(AccountManager.getInstance().getUid()).append("\n");
            builder.append("nickName:      ").append(AccountManager.getInstance().getCurrentAccount().nickName).append("\n");
            builder.append("country:       ").append(BloodEyeApplication.getInstance().getResources().getConfiguration().locale.getCountry()).append("\n");
            builder.append("VerifyType:    ").append(AccountManager.getInstance().getCurrentAccount().is_verified).append("\n");

        } catch (Exception e) {
        }
        return builder.toString();
    }

    /** The Android id, as the reports send it ("xid"). */
    public static String getXid() {
        // Delegates to BaseDependence.getAndroidId with the application context; unlike
        // getAndroidIdMd5, no privacy check is made here.
        return com.alterel.base.crash.BaseDependence.getAndroidId(BloodEyeApplication.getContext());
    }

    public static String getExternalDirPath(String type) {
        // Gives the absolute path of getStorageDir's choice, or null when that returns null, which
        // can happen for an empty type.
        File dir = getStorageDir(type);
        return dir == null ? null : dir.getAbsolutePath();
    }

    /** true when the phone is set to silent or vibrate. */
    public static boolean isSoundOff() {
        android.media.AudioManager am = (android.media.AudioManager) BloodEyeApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        // Any ringer mode other than normal counts as off, so silent and vibrate both give true; a
        // missing audio service gives false.
        return am != null && am.getRingerMode() != android.media.AudioManager.RINGER_MODE_NORMAL;
    }

    /** The page where an anchor withdraws earnings. */
    public static String getWithdrawUrl() {
        // E.g. host + /app/withdraw/?area=US&lan=en.
        return ServerAddressUtils.WEB_HOST + "/app/withdraw/?" + getAreaLanguageParams();
    }

    public static Handler getHandler(Context context) {
        // A BaseActivity supplies its own handler; a null context or any other kind of context
        // gets the shared main-thread handler.
        if (context == null) {
            return MainThreadHandler.getHandler();
        }

        if (context instanceof BaseActivity) {
            return ((BaseActivity) context).getBaseHandler();
        } else {
            return MainThreadHandler.getHandler();
        }
    }

    private static String getSystemProperty(String propKey, String defaultValue) {
        // Reads a platform system property by reflection, since android.os.SystemProperties is not
        // public API. The static get is invoked with the Class object as receiver, which a static
        // call ignores. The lookup's own default is "unknown"; defaultValue is returned only when
        // reflection throws, and every caller here passes "unknown" as well.
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            return (String) (get.invoke(c, propKey, "unknown"));
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            // ignore
        }
        return defaultValue;
    }
}
