/*
 * Shows a short toast with the given text in the given context, nothing more.
 */
package com.meicam.nvcheez.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
