/*
 * Holds fixed groups of Android runtime permission names and helpers that check them against the
 * application context, turn them into user-visible group labels, and launch activities either
 * directly or through PermissionsActivity. isPermissionGranted returns true when a permission is
 * not granted, so hasAnyPermission and hasRequestedPermissions report whether something is still
 * missing, and the launch helpers detour through PermissionsActivity only then, on API 23 and
 * above. checkPermissionState, openAppSettings and showPermissionDialog support the follow-up
 * after a refusal.
 */
package com.cmcm.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import com.cm.crash.ServiceConfigManager;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.PermissionsActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.dialog.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限处理
 */
@TargetApi(23)
public class PermissionUtil {

	/**
	 * The combined arrays further down repeat these single groups in the order of their names; for
	 * example, cameraMicrophonePermissions is camera then microphone.
	 */
	public static String[] contactsPermissions = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS};

	public static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

	public static String[] storagePermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};

	public static String[] phonePermissions = new String[]{Manifest.permission.READ_PHONE_STATE};

	public static String[] microphonePermissions = new String[]{Manifest.permission.RECORD_AUDIO};

	public static String[] cameraPermissions = new String[]{Manifest.permission.CAMERA};

	/** What recording a video needs. */
	public static String[] RECORD_PERMISSIONS = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
	/** What publishing a video needs. */
	public static String[] REQUIRED_PERMISSIONS = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

	public static String[] cameraMicrophonePermissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

	public static String[] cameraMicrophonePhonePermissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,Manifest.permission.READ_PHONE_STATE};

	public static String[] contactsLocationStoragePermissions = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS,
			Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE};

	public static String[] contactsLocationPhoneStoragePermissions = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS,Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

	public static String[] contactsLocationPhonePermissions = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS, Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE};

	public static String[] storagePhonePermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

	/**
	 * Maps each permission to a group label, drops unknown ones and repeated labels, and joins the
	 * rest with "/". Example: for locationPermissions the coarse entry adds the location label and
	 * "/", the fine entry repeats that label and is skipped, and the trailing "/" is then cut. An
	 * empty array gives "".
	 */
	public static String getPermissionGroupLabels(String[] permissions){
		StringBuilder sb = new StringBuilder();
		List<String> list = new ArrayList<>();
		for (int i = 0; i < permissions.length; i++) {
			String permission = permissions[i];
			// READ_PHONE_STATE keeps this starting value, since its case only breaks.
			int resid = R.string.permgrouplab_phone;
			switch (permission) {
				case Manifest.permission.READ_CONTACTS:
				case Manifest.permission.WRITE_CONTACTS:
					resid = R.string.permgrouplab_contacts;
					break;
				case Manifest.permission.ACCESS_COARSE_LOCATION:
				case Manifest.permission.ACCESS_FINE_LOCATION:
					resid = R.string.permgrouplab_location;
					break;
				case Manifest.permission.READ_EXTERNAL_STORAGE:
				case Manifest.permission.WRITE_EXTERNAL_STORAGE:
					resid = R.string.permgrouplab_storage;
					break;
				case Manifest.permission.READ_PHONE_STATE:
					break;
				case Manifest.permission.CAMERA:
					resid = R.string.permgrouplab_camera;
					break;
				case Manifest.permission.RECORD_AUDIO:
					resid = R.string.permgrouplab_microphone;
					break;
				// Permissions not listed, such as GET_ACCOUNTS, add nothing to the result.
				default:
					resid = -1;
					break;
			}
			if(resid != -1){
				String label = BloodEyeApplication.getInstance().getResources().getString(resid);
				if(list.contains(label)){
					continue;
				}
				String paddingLabel = BloodEyeApplication.getInstance().getResources().getString(resid);
				sb.append(paddingLabel);
				list.add(label);
				// A separator follows every label except one at the last index, so a skipped last
				// entry can leave a single trailing "/", removed below.
				if(i != permissions.length - 1){
					sb.append("/");
				}
			}
		}
		String result = sb.toString();
		if(result.endsWith("/")){
			return result.substring(0, result.length()-1);
		}
		return result;
	}

	/**
	 * True as soon as one permission is not granted; false for an empty array or when all are
	 * granted.
	 */
	public static boolean hasAnyPermission(String[] permissions) {
		for (int i = 0; i < permissions.length; i++)
			if (isPermissionGranted(permissions[i]))
				return true;
		return false;
	}

	/**
	 * checks a list of permissions.
	 * @param permissions list of permissions to check.
	 * @param requestedPermissionsMap the control map, null counts every permission.
	 * @return true if a counted permission is not granted.
	 */
	public static boolean hasRequestedPermissions(String[] permissions, boolean[] requestedPermissionsMap) {
		// A non-null map must be at least as long as permissions, and entry i decides whether
		// permission i is counted.
		for (int i = 0; i < permissions.length; i++) {
			String permission = permissions[i];
			boolean hasRequestedBefore = requestedPermissionsMap != null ? requestedPermissionsMap[i] : true;
			if(isPermissionGranted(permission) && hasRequestedBefore)
				return true;
		}
		return false;
	}

	/**
	 * checks a single permission
	 * @param permission the permission.
	 * @return true if the permission is not granted.
	 */
	private static boolean isPermissionGranted(String permission) {
		// Any result other than PERMISSION_GRANTED counts as missing, including the app-op denial
		// PermissionChecker can return.
		return PermissionChecker.checkSelfPermission(BloodEyeApplication.getInstance().getApplicationContext(), permission)
				!= PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Opens Android application details settings to let users toggle permission manually.
	 */
	public static void openAppSettings(Activity activity, int requestCode) {
		try {
			// Opens the details screen for this package with startActivityForResult, so the
			// activity gets requestCode back when the user returns; if no activity handles the
			// intent, nothing happens.
			Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.parse("package:" + BloodEyeApplication.getInstance().getPackageName());
			i.setData(uri);
			activity.startActivityForResult(i,requestCode);
		} catch (ActivityNotFoundException ignored) { }
	}

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode){
		// Results arrive through the activity's onRequestPermissionsResult with the same
		// requestCode.
		ActivityCompat.requestPermissions(activity,permissions,requestCode);
	}

	/**
	 * 检查权限状态：1 表示全部已授予，3 表示有权限被永久拒绝，2 表示其他未授予的情况
	 */
	public static int checkPermissionState(Activity activity, String[] permissionNeeded ){
		// Example: with every permission granted the result is 1; otherwise, while the
		// "first_to_home_page" preference is still true, its default, the loop never returns and
		// the result is 2.
		boolean isNeedPermission = hasAnyPermission(permissionNeeded);
		if(isNeedPermission){
			for (String permission: permissionNeeded){
				boolean firstPageLoad = ServiceConfigManager.getInstance(
						BloodEyeApplication.getInstance()).getBooleanPref(
						"first_to_home_page",true);
				// Once that preference is false, the first permission for which no rationale
				// should be shown produces 3.
				if(!firstPageLoad && !ActivityCompat.shouldShowRequestPermissionRationale(activity,permission)){
					return 3;
				}
			}
		}else{
			return 1;
		}
		return 2;
	}

	public static void startActivityWithPermissions(Context context, Intent intent, String[] requestedPermissions){
		// A null context or intent returns without starting anything.
		if(context == null || intent == null) return;
		// Below API 23 permissions are granted at install time, so the intent is started directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// A null map counts every permission, so this routes through PermissionsActivity when
			// any of them is missing; requestedPermissions must be non-null here.
			if(hasRequestedPermissions(requestedPermissions,null))
				PermissionsActivity.startWithContext(context, intent, requestedPermissions);
			else
				context.startActivity(intent);
		}else{
			context.startActivity(intent);
		}

	}

	public static void startActivityForResultWithPermissions(Activity activity, Intent intent, String[] requestedPermissions,int requestCode){
		// Does nothing for a null, finishing or destroyed activity or a null intent.
		if(activity == null || activity.isFinishing() || activity.isDestroyed() || intent == null) return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if(hasAnyPermission(requestedPermissions))
				PermissionsActivity.startForResult(activity,intent,requestCode,requestedPermissions);
			else
				activity.startActivityForResult(intent,requestCode);
		}else{
			activity.startActivityForResult(intent,requestCode);
		}
	}


	/**
	 *	显示动态权限被拒绝对话框
	 */
	public static Dialog showPermissionDialog(final Activity activity, final String[] permissions, boolean backFinish, int callersource){
		// The dialog is built even for a finishing activity and then returned without being shown;
		// an exception from show is printed and the dialog is still returned.
		final Dialog dialog = DialogUtils.createPermissionDeniedDialog(activity,permissions,backFinish,callersource);
		if(!activity.isFinishing()){
			try {
				dialog.show();
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		return dialog;
	}


	/**
	 * Callback interface to receive result of permissions request.
	 */
	public interface PermissionCallbacks extends ActivityCompat.OnRequestPermissionsResultCallback{}

	public interface OnPermissionDialogCallback {
	}

}
