/*
 * Lazily created singleton that keeps one boolean, the Test_Count_close flag, in its own private
 * preferences file named "Test_Count_Manager". The flag reads false until setTestCountClosed
 * stores a value.
 */
package com.cmcm.user.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.cmcm.BloodEyeApplication;

public class TestCountManager {
    private static TestCountManager instance;

    private Context context;
    public SharedPreferences prefs;

    private TestCountManager(){
        context = BloodEyeApplication.getInstance();
        prefs = context.getSharedPreferences("Test_Count_Manager", Context.MODE_PRIVATE);
    }

    public static synchronized TestCountManager getInstance(){
        if(instance == null){
            instance = new TestCountManager();
        }
        return instance;
    }

    public final boolean isTestCountClosed(){
        boolean isClose = prefs.getBoolean("Test_Count_close", false);
        return isClose;
    }

    public final void setTestCountClosed(boolean isClose){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("Test_Count_close", isClose);
        // commit writes the file before returning, so the call blocks the calling thread until the
        // write finishes.
        editor.commit();
    }

}
