/*
 * Reads a raw resource as text line by line and ends every line with '\n', whatever the original
 * line break. On IOException it prints the trace and returns the text read so far; the reader
 * chain is closed in every case.
 */
package com.cmcm.particle;

import android.content.Context;

import com.lib.utils.IoUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TRReader {
    public static String readTFfromRes(Context context,int id){
        StringBuilder sb = new StringBuilder();

        InputStream bis = context.getResources().openRawResource(id);
        InputStreamReader isr = new InputStreamReader(bis);
        BufferedReader eff = new BufferedReader(isr);
        String line = "";
        try {
            while ((line = eff.readLine()) != null) {
                sb.append(line);
                sb.append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(eff);
        }

        return sb.toString();
    }
}
