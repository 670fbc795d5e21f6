/*
 * Maps an integer language code, either read from the "app_lan" preference or passed in, to a
 * Locale and writes that Locale into the resources configuration. getLanguage2 reads back the
 * current language code. getLocale holds the code-to-locale mapping and, for most codes, also
 * changes the JVM default locale.
 */
package com.cmcm.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public class LanguageUtil {
    /**
     * applyLanguage:(语言设置). <br/>
     */
    public static Context applyLanguage(Context context) {
        try{
            int lanResId = context.getSharedPreferences("com.cmcm.shorts_preferences",
                Context.MODE_MULTI_PROCESS).getInt("app_lan", 0);
            // Code 0 means no language is stored, so the system configuration is left untouched.
            if (lanResId == 0) {
                return context;
            }
            Resources res = context.getResources();
            Configuration conf = res.getConfiguration();            
            Locale locale = getLocale(lanResId);
            conf.locale = locale;
            conf.setLayoutDirection(locale);
            // Any exception is printed, and the same context object is returned in every case.
            res.updateConfiguration(conf, res.getDisplayMetrics());
        }catch (Exception e){
            e.printStackTrace();
        }
        return context;
    }
    
    
    public static String getLanguage2(Context context){
        Configuration conf = context.getResources().getConfiguration();
        String  curLanguageCode;
        // From API 24 on, the first entry of the configuration's locale list is used; older
        // versions read the single locale field.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            curLanguageCode = conf.getLocales().get(0).getLanguage();
        }else{
            curLanguageCode = conf.locale.getLanguage();
        }
        
        return curLanguageCode;
    }
    

    public static void setLanguage(Context con, int resId) {
        Resources res = con.getResources();
        Configuration conf = res.getConfiguration();
        Locale locale = getLocale(resId);
        conf.locale = locale;
        conf.setLayoutDirection(locale);
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }

    /**
     * Codes 1 and 3 to 8 also set the JVM default locale, while code 2 (English) does not. Any
     * other code returns the current default, so setLanguage(con, 0) reapplies whatever default is
     * already set.
     */
    private static Locale getLocale(int resId) {
        Locale locale;
        switch (resId) {
            case 8:
                locale = new Locale("ko");
                Locale.setDefault(locale);
                break;
            case 7:
                locale = new Locale("ja");
                Locale.setDefault(locale);
                break;
            case 6:
                locale = new Locale("zh");
                Locale.setDefault(locale);
                break;
            case 5:
                locale = new Locale("ru");
                Locale.setDefault(locale);
                break;
            case 4:
                locale = new Locale("pt");
                Locale.setDefault(locale);
                break;
            case 3:
                locale = new Locale("in");
                Locale.setDefault(locale);
                break;
            case 2:
                locale = Locale.ENGLISH;
                break;
            case 1:
                locale = new Locale("hi");
                Locale.setDefault(locale);
                break;

            default:
                locale = Locale.getDefault();
                break;
        }
        return locale;
    }
}
