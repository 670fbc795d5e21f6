package com.cmcm.user.login.presenter.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.AttribEditHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * After a first social log-in, fetches the avatar of the social account and uploads it as the
 * user's avatar, unless the user has already picked one (isThirdPartyLogin).
 */
public class UploadAvatarAsyncTask extends AsyncTask<String, Void, Bitmap> {

    /** True while an upload runs. */
    public static boolean sUploading = false;
    /** Set once the user picked an avatar of their own on the edit-info page. */
    public static boolean isThirdPartyLogin = false;

    public final void upload(String url) {
        sUploading = true;
        execute(url);
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            InputStream in = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap == null || isThirdPartyLogin) {
            sUploading = false;
            return;
        }
        Bitmap small = Bitmap.createScaledBitmap(bitmap, 200, 200, true);
        AttribEditHelper.uploadAvatar(AccountManager.getInstance().getCurrentAccount(), bitmap, small,
                new AsyncActionCallback() {
                    @Override
                    public void onResult(int ret, Object obj) {
                        sUploading = false;
                    }
                });
    }
}
