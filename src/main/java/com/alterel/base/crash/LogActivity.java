/*
 * Lists the files in the crash handler's temp directory and shows one when it is tapped. onCreate
 * takes a snapshot of the directory into logFiles once, and the adapter, the tap handler and the
 * long-press handler all index that same array by list position. A tap reads the whole file into
 * the EditText and reveals it. A long press offers the file through a share chooser. Back hides an
 * open text before it leaves the activity.
 */
package com.alterel.base.crash;

import android.app.Activity;

import com.cm.crash.R;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class LogActivity extends Activity{

    ListView logList = null;
    EditText logText = null;

    /**
     * Snapshot taken in onCreate; files added later appear only when the activity is created
     * again.
     */
    File[] logFiles = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        MyCrashHandler.getInstance();
        File logDir = new File(MyCrashHandler.getTempDir());

        // A missing directory becomes an empty array, so the length check and the adapter below
        // need no separate case for it.
        if (logDir.exists()) {
            logFiles = logDir.listFiles();
        } else {
            logFiles = new File[0];
        }

        // The nodata view is shown only when there is nothing to list.
        if (logFiles.length <= 0) {
            findViewById(R.id.nodata).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.nodata).setVisibility(View.GONE);
        }

        logList = (ListView) findViewById(R.id.loglist);
        logText = (EditText) findViewById(R.id.log_text);

        logList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {

                    @Override
                    public final void onItemClick(AdapterView<?> adapterView,
                                                  View view, final int position, long itemID) {
                        // The position comes from the same array the adapter serves, so it maps
                        // straight to a file.
                        final File file = logFiles[position];
                        FileReader fileReader = null;
                        try {
                            fileReader = new FileReader(file);
                            BufferedReader bufferedReader = new BufferedReader(
                                    fileReader);

                            StringBuilder sb = new StringBuilder();
                            String line = null;
                            // readLine drops line terminators, so each line gets "\n" added back;
                            // a non-empty file's text therefore always ends with a newline.
                            while ((line = bufferedReader.readLine()) != null) {
                                sb.append(line).append("\n");
                            }

                            logText.setText(sb.toString());

                        } catch (FileNotFoundException e) {

                            e.printStackTrace();
                            // An error replaces the text area's content, so the user sees the
                            // exception message rather than leftover text from an earlier file.
                            logText.setText(e.toString());
                        } catch (IOException e) {

                            e.printStackTrace();
                            logText.setText(e.toString());
                        } finally {
                            // Only the FileReader holds the file open, so closing it is enough
                            // here.
                            if (fileReader != null) {
                                try {
                                    fileReader.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Runs even when reading failed; the view then shows the error instead of
                        // the log.
                        logText.setVisibility(View.VISIBLE);
                    }
                }
        );

        logList.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterView,
                                                   View view, final int position, long itemID) {

                        final File file = logFiles[position];
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        // Shares a file URI of the log; the wildcard type lets any app that
                        // accepts a stream appear in the chooser.
                        intent.putExtra(Intent.EXTRA_STREAM,
                                Uri.fromFile(file));
                        intent.setType("*/*");
                        startActivity(Intent.createChooser(intent, "Share"));
                        // Returning false leaves the long press unconsumed.
                        return false;
                    }
                }
        );

        logList.setAdapter(
                new BaseAdapter() {

                    @Override
                    public final int getCount() {

                        return logFiles.length;
                    }

                    @Override
                    public final Object getItem(int position) {

                        return logFiles[position];
                    }

                    @Override
                    public final long getItemId(int position) {
                        // Positions double as ids, since the array has no other stable key.
                        return position;
                    }

                    @Override
                    public final View getView(int position, View convertView,
                                              ViewGroup parent) {
                        // A recycled row is reused, and only its two text fields are overwritten
                        // below.
                        if (convertView == null) {
                            LayoutInflater inflater = LayoutInflater
                                    .from(getApplicationContext());
                            convertView = inflater.inflate(R.layout.item, null);
                        }
                        // names like "<title>_<description>" are shown split in two lines
                        int tp = logFiles[position].getName().indexOf("_");
                        // Splitting needs the first underscore at index 5 or later.
                        // "report_main.log" has it at index 6 and shows "report" above "main.log".
                        // "a_b.log" has it at index 1 and is shown whole, with an empty second
                        // line.
                        if (tp > 4) {
                            ((TextView) convertView.findViewById(R.id.title))
                                    .setText(logFiles[position].getName()
                                            .substring(0, tp));
                            ((TextView) convertView.findViewById(R.id.des))
                                    .setText(logFiles[position].getName()
                                            .substring(tp + 1));
                        } else {
                            ((TextView) convertView.findViewById(R.id.title))
                                    .setText(logFiles[position].getName());
                            ((TextView) convertView.findViewById(R.id.des))
                                    .setText(null);
                        }
                        return convertView;
                    }
                }
        );
    }

    @Override
    public void onBackPressed() {

        // The first Back only hides an open log text; a second Back, with the text hidden, leaves
        // the activity.
        if (logText.getVisibility() == View.VISIBLE) {
            logText.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
        this.finish();
    }

}
