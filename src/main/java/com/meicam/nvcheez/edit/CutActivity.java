/*
 * Declares a compat activity with no behaviour of its own.
 */
package com.meicam.nvcheez.edit;

import android.support.v7.app.AppCompatActivity;

public class CutActivity extends AppCompatActivity {
}
