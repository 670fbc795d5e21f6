package com.alterel.base.crash;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The dex files of the app, for reports of class-loading errors: how many the APK holds, how many
 * the class loader has loaded, how many extra ones are installed in the code cache.
 */
public final class DexInfo {

    static int dexCount;
    static int loadedCount;
    static int installedCount;

    private DexInfo() {
    }

    public static String getDetails(Context context) {
        StringBuilder sb = new StringBuilder("----dex info----\n");
        String apk = context.getApplicationInfo().sourceDir;
        sb.append("apk=").append(apk).append(" size=").append(new File(apk).length()).append('\n');
        dexCount = 0;
        try (ZipFile zip = new ZipFile(apk)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                if (e.getName().startsWith("classes") && e.getName().endsWith(".dex")) {
                    dexCount++;
                    sb.append(e.getName()).append(' ').append(e.getSize()).append('\n');
                }
            }
        } catch (Exception e) {
            sb.append("apk unreadable: ").append(e).append('\n');
        }
        loadedCount = loadedDexCount(context.getClassLoader());
        File[] installed = new File(context.getCodeCacheDir(), "secondary-dexes").listFiles();
        installedCount = installed == null ? 0 : installed.length;
        sb.append("dex=").append(dexCount).append('/').append(loadedCount).append('/').append(installedCount);
        return sb.toString();
    }

    /** The dex elements of the loader's path list, or -1 when they can't be read. */
    private static int loadedDexCount(ClassLoader loader) {
        try {
            Field pathListField = Class.forName("dalvik.system.BaseDexClassLoader").getDeclaredField("pathList");
            pathListField.setAccessible(true);
            Object pathList = pathListField.get(loader);
            Field elementsField = pathList.getClass().getDeclaredField("dexElements");
            elementsField.setAccessible(true);
            return ((Object[]) elementsField.get(pathList)).length;
        } catch (Throwable t) {
            return -1;
        }
    }
}
