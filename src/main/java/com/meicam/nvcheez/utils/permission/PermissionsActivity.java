/*
 * Acts as a runtime permission gate: a caller starts it through startActivityForResult with
 * permission names and gets PERMISSIONS_GRANTED or PERMISSIONS_DENIED back as the result code.
 * onResume checks the permissions and either finishes as granted or asks the system.
 * onRequestPermissionsResult either finishes as granted or shows a dialog that ends as denied or
 * opens the app's settings screen. onResume and the result callback share the isRequireCheck flag,
 * so the resume that follows the system prompt does not prompt again, while a later return from
 * settings checks again.
 */
package com.meicam.nvcheez.utils.permission;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.util.PermissionUtil;

public class PermissionsActivity extends AppCompatActivity {
    public static final int PERMISSIONS_GRANTED = 0;// 权限授权
    public static final int PERMISSIONS_DENIED = 1; // 权限拒绝

    /**
     * This code is sent with the system permission request and compared when the result comes
     * back.
     */
    private static final int PERMISSION_REQUEST_CODE = 0; // 系统权限管理页面的参数
    private static final String EXTRA_PERMISSIONS =
            "com.meicam.nvcheez.utils.permission.extra_permission"; // 权限参数
    /**
     * This is the prefix for the "package:" URI that tells the settings screen which app's details
     * to open.
     */
    private static final String PACKAGE_URL_SCHEME = "package:"; // 方案

    private PermissionsChecker mChecker; // 权限检测器
    /**
     * When true, the next onResume checks and requests; when false, one onResume is skipped and
     * the flag resets to true.
     */
    private boolean isRequireCheck; // 是否需要系统权限检测

    // 启动当前权限页面的公开接口
    /**
     * @param activity
     * @param requestCode
     *          请求码
     * @param permissions
     *          申请的权限，可以是多个
     */
    public static void startActivityForResult(Activity activity, int requestCode, String... permissions)
    {
        Intent intent = new Intent(activity , PermissionsActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        // The result code this activity sets reaches the caller's onActivityResult under
        // requestCode.
        ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without the extra there is no permission list to check, so creation fails at once.
        if (getIntent() == null || !getIntent().hasExtra(EXTRA_PERMISSIONS))
            throw new RuntimeException("PermissionsActivity需要使用静态startActivityForResult方法启动!");

        mChecker = new PermissionsChecker(this);
        // Set here so the first onResume performs the check.
        isRequireCheck = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a denial the system prompt closes and onResume runs again; the false flag makes it
        // skip that pass, so the dialog stays up instead of a second prompt appearing.
        if (isRequireCheck) {
            String[] permissions = getPermissions();
            if (mChecker.lacksPermissions(permissions)) {
                requestPermissions(permissions); // 如果有没有授权的权限申请授权
            }
            else
                allPermissionsGranted(); // 如果全部授权了
        }
        else
            isRequireCheck = true;
    }

    private String[] getPermissions()
    {
        return getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
    }

    // 请求权限兼容低版本
    private void requestPermissions(String... permissions) {
        ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
    }

    // 全部权限均已获取
    private void allPermissionsGranted() {
        setResult(PERMISSIONS_GRANTED);
        finish();
    }

    // 请求权限结果
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Any denied entry, an empty result array or a different request code goes to the else
        // branch and shows the dialog.
        if (requestCode == PERMISSION_REQUEST_CODE && hasAllPermissionsGranted(grantResults)) {
            isRequireCheck = true;
            allPermissionsGranted();
        }
        else {
            isRequireCheck = false;
            showMissingPermissionDialog(permissions);
        }
    }

    // 判断是否缺少权限
    private boolean hasAllPermissionsGranted(@NonNull int[] grantResults)
    {
        // An empty grantResults array counts as not granted.
        if (grantResults.length == 0)
            return false;
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED)
                return false;
        }
        return true;
    }

    private void showMissingPermissionDialog(String[] permissions)
    {
        // 未授权权限提示框
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        // The message lists group labels for every permission in the request, not only the denied
        // ones.
        String msg = BloodEyeApplication.getInstance().getResources().getString(R.string.permission_denied_desc, PermissionUtil.getPermissionGroupLabels(permissions));
        build.setMessage(msg);
        build.setNegativeButton(BloodEyeApplication.getInstance().getResources().getString(R.string.permission_denied_btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                setResult(PERMISSIONS_DENIED);
                finish();
            }
        });

        // 设置权限
        build.setPositiveButton(BloodEyeApplication.getInstance().getResources().getString(R.string.permission_denied_btn_setting) , new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // 打开应用详情页面，让用户手动执行授权操作
                startAppSettings();
            }
        });

        // Because the dialog is not cancelable, back or an outside tap cannot close it; the user
        // must choose cancel, which finishes with PERMISSIONS_DENIED, or settings.
        build.setCancelable(false);
        build.show();
    }

    // 启动应用的设置
    private void startAppSettings()
    {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse(PACKAGE_URL_SCHEME + getPackageName()));
        // The activity stays open; when the user returns from settings, onResume checks again and
        // either finishes as granted or prompts again.
        startActivity(intent);
    }
}
