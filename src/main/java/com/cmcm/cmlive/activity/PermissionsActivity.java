/*
 * Runs a runtime-permission request in front of another activity, then forwards to it. A caller
 * packs the permission list and the target intent into extras through one of the two static
 * starters. onCreate either asks the system for the permissions or, depending on
 * PermissionUtil.hasAnyPermission, goes straight to launchTargetIntent. onRequestPermissionsResult
 * then launches the target or shows the settings dialog. When a request code was given, the target
 * runs for a result, and onActivityResult passes that result back before this screen finishes.
 */
package com.cmcm.cmlive.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import com.cmcm.shorts.R;
import com.cmcm.util.PermissionUtil;

/**
 * 权限界面
 */

public class PermissionsActivity extends BaseActivity {
    /**
     * No request code is stored, so requestCode reads as -1 in onCreate and the target is later
     * started as a plain activity, not for a result.
     */
    public static void startWithContext(Context context,Intent intent,String[] permissions){
        Intent newIntent = new Intent(context, PermissionsActivity.class);
        newIntent.putExtra("extra_permission",permissions);
        newIntent.putExtra("extra_intent", intent);
        newIntent.putExtra("extra_necessary", (boolean[]) null);
        context.startActivity(newIntent);
    }

    /**
     * The same requestCode tags both this screen and, later, the target it launches.
     */
    public static void startForResult(Activity activity,Intent intent,int requestCode,String[] permissions){
        Intent newIntent = new Intent(activity, PermissionsActivity.class);
        newIntent.putExtra("extra_permission", permissions);
        newIntent.putExtra("extra_intent", intent);
        newIntent.putExtra("extra_requestcode", requestCode);
        newIntent.putExtra("extra_necessary", (boolean[]) null);
        activity.startActivityForResult(newIntent, requestCode);
    }

    private int requestCode;

    private boolean[] necessaryFlags;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        // -1 marks the startWithContext path, which launchTargetIntent checks to decide how to
        // start the target.
        requestCode = getIntent().getIntExtra("extra_requestcode",-1);
        necessaryFlags = getIntent().getBooleanArrayExtra("extra_necessary");

        String[] permissions = getIntent().getStringArrayExtra("extra_permission");
        // Missing or mismatched flags default to every permission being necessary; e.g. three
        // permissions and null flags give {true, true, true}.
        if(necessaryFlags == null || necessaryFlags.length != permissions.length){
            necessaryFlags = new boolean[permissions.length];
            for(int i=0;i<necessaryFlags.length;i++)
                necessaryFlags[i] = true;
        }

        if(com.cmcm.util.PermissionUtil.hasAnyPermission(permissions)){
            // The request is made only on a fresh start, so a recreated activity does not issue it
            // a second time.
            if(savedInstanceState == null)
                ActivityCompat.requestPermissions(PermissionsActivity.this,permissions,0);
        }
        else{
            launchTargetIntent();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private Intent getTargetIntent(){
        return getIntent().getParcelableExtra("extra_intent");
    }

    private void launchTargetIntent(){
        Intent intent = getTargetIntent();
        if(requestCode != -1)
            startActivityForResult(intent,requestCode);
        else {
            finish();
            // finish() is called first so this screen leaves the stack. The target intent must
            // carry an explicit component, whose class name is rebound to this app's context.
            intent.setComponent(new ComponentName(PermissionsActivity.this,intent.getComponent().getClassName()));
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 0 is the code passed to requestPermissions above. Any other code, an interrupted request
        // (empty results) or a missing necessary permission falls through to the settings dialog.
        if(requestCode == 0 && grantResults.length > 0){
            if(!com.cmcm.util.PermissionUtil.hasRequestedPermissions(permissions, necessaryFlags)) {
                launchTargetIntent();
                return ;
            }
        }
        com.cmcm.util.PermissionUtil.showPermissionDialog(PermissionsActivity.this,permissions, true,291);
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);
        // Only an OK result for the stored code is forwarded with its data. Any other outcome
        // leaves the default result, and the screen finishes in all cases.
        if(requestCode == this.requestCode && resultCode == RESULT_OK){
            setResult(resultCode,intent);
        }
        finish();
    }
}
