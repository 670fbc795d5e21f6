package com.cmcm.user.lib_zxing.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.cmcm.cmlive.activity.SplashActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;

/**
 * Opens the QR code page from H5, or the splash page when not logged in.
 */
public class H5OpenQRActivity extends AppCompatActivity{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_h5_open_qr);
        // Logged-in users go straight to the QR page, and others go to the splash page.
        if(AccountManager.getInstance().isLoggedIn()){
            QRCodeActivity.start(this);
        }else{
            SplashActivity.start2(this);
        }
    }

    /**
     * Finishing on stop keeps this launcher out of the back stack, so Back from the opened page
     * does not return to it.
     */
    @Override
    public void onStop() {
        super.onStop();
        finish();
    }
}
