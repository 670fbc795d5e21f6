/*
 * An empty AppCompatActivity subclass that adds no behaviour of its own.
 */
package com.meicam.nvcheez.edit;

import android.support.v7.app.AppCompatActivity;

public class EditClipActivity extends AppCompatActivity {
}
