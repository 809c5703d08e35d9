/*
 * Lists the files in the folder whose path comes in the "LOGPATH" intent extra, and shares the
 * tapped one through a chooser as text/csv, then closes itself. The sorted array is kept in mFiles
 * so that a list position maps straight back to its file.
 */
package com.caltemex.cypressblebeacon;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

/**
 * Lists the log files in the folder given by the "LOGPATH" extra and shares the chosen one.
 */
public class FileSelectActivity extends Activity {
    /**
     * Same order as the names shown in the list, so row i is mFiles[i].
     */
    private File[] mFiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_select);

        mFiles = new File(getIntent().getStringExtra("LOGPATH")).listFiles();
        // Sorting before the names are built keeps both arrays in step; File compares by path, so
        // files in one folder come out ordered by name.
        Arrays.sort(mFiles);
        String[] names = new String[mFiles.length];
        for (int i = 0; i < mFiles.length; i++) {
            names[i] = mFiles[i].getName();
        }

        ListView list = (ListView) findViewById(R.id.file_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/csv");
                send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mFiles[position]));
                startActivity(Intent.createChooser(send, "Share log file"));
                // Finishing right after the chooser starts means returning from the share goes
                // back to the caller, not to this list.
                finish();
            }
        });
    }
}
