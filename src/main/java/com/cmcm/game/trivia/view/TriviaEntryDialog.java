/*
 * Shows at most one app-wide prompt that invites the user into trivia, over whatever activity is
 * in front. It stays silent when the top activity is an excluded screen or a prompt is already up.
 * The static dialog field holds the live prompt and is cleared on dismiss, and that is what lets
 * the next show call through. The host activity comes from reflection over the framework's
 * ActivityThread records. Any exception while building or showing the dialog, such as a null
 * activity, is caught and reported under shorts_activity_null with isnull 2.
 */
package com.cmcm.game.trivia.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.ShortVideoRecorderActivity;
import com.cmcm.cmlive.activity.SplashActivity;
import com.cmcm.cmlive.activity.VideoEditActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.VideoShortActivity;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.ixvatra.security.util.MyAlertDialog;
import com.meicam.nvcheez.capture.CaptureActivity;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TriviaEntryDialog {
    /**
     * Null whenever no prompt is visible; both the negative handler and the dismiss listener clear
     * it.
     */
    private static MyAlertDialog dialog;

    /**
     * Fully qualified class names matched against getTopActivityName: recording, editing, the
     * trivia screen itself, splash and capture.
     */
    private static Set<String> excludedActivities = new HashSet<>();

    static {
        excludedActivities.add(ShortVideoRecorderActivity.class.getName());
        excludedActivities.add(VideoEditActivity.class.getName());
        excludedActivities.add(PersonlTriviaActivity.class.getName());
        excludedActivities.add(SplashActivity.class.getName());
        excludedActivities.add(CaptureActivity.class.getName());
    }

    public static void show(String msg) {
        String name = BloodEyeApplication.getInstance().getTopActivityName();
        // For example, when the app's top activity is VideoEditActivity the name is in the set and
        // nothing is shown.
        boolean shouldShow = !excludedActivities.contains(name);
        if (!shouldShow) {
            return;
        }
        // Keeps a second call from stacking another prompt while one is open.
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        final Activity activity = TriviaEntryDialog.getTopActivity();
        // A null message is reported with isnull 1 and nothing is shown.
        if (msg == null) {
            new BaseTracerImpl("shorts_activity_null").put("isnull", 1).report();
            return;
        }
        // A null activity from getTopActivity fails at activity.getString and ends in the catch
        // below.
        try {
            MyAlertDialog.Builder builder = new MyAlertDialog.Builder(activity);
            builder.setMessage(msg);
            builder.setPositiveButton(activity.getString(R.string.entry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    new BaseTracerImpl("shorts_trivia_noty").put("action", 2).report();
                    if (!AccountManager.getInstance().isLoggedIn()) {
                        LoginMainActivity.startWithParam(activity, 0, 1);
                    } else {
                        // Starts both activities as one back stack, so pressing back from the
                        // trivia screen lands on the VideoShortActivity screen.
                        Intent[] intents = new Intent[]{VideoShortActivity.getBaseIntent(activity, VideoShortActivity.class), PersonlTriviaActivity.getLaunchIntent(activity)};
                        activity.startActivities(intents);
                    }
                }
            });
            builder.setNegativeButton(activity.getString(R.string.ignore), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    new BaseTracerImpl("shorts_trivia_noty").put("action", 3).report();
                    // Clears the field right away; the dismiss listener also clears it, so the
                    // order of the two callbacks does not matter.
                    TriviaEntryDialog.dialog.dismiss();
                    TriviaEntryDialog.dialog = null;
                }
            });
            dialog = builder.create();
            // Covers every other way the prompt closes, so a later show call is not blocked by a
            // stale reference.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    TriviaEntryDialog.dialog = null;
                }
            });
            dialog.show();
            new BaseTracerImpl("shorts_trivia_noty").put("action", 1).report();
        } catch (Exception e) {
            new BaseTracerImpl("shorts_activity_null").put("isnull", 2).report();
        }
    }

    /**
     * Reads the hidden mActivities map of ActivityThread and returns the first record whose paused
     * flag is false, in the map's iteration order. It returns null when every record is paused or
     * any reflective lookup fails; exceptions outside the listed types reach the caller's catch.
     */
    private static Activity getTopActivity() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);

            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            // mActivities, paused and activity are private framework fields, so each needs
            // setAccessible before it can be read.
            activitiesField.setAccessible(true);

            Map activities = (Map) activitiesField.get(activityThread);
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return null;
    }
}
