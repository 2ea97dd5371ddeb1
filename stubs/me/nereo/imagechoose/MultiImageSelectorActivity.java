/*
 * Builds the picture list once in onCreate by a recursive walk of the two folders that is sorted
 * per directory, and keeps the ticked paths in a second list that the click listener edits and the
 * OK button returns; in many-mode a tick beyond the limit is unticked again and not added.
 */
package me.nereo.imagechoose;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for the image chooser library's picker. Lists the JPEG and PNG pictures in the DCIM and
 * Pictures folders of external storage; the user ticks up to max_select_count of them
 * (select_count_mode 1 many, 0 one), and OK finishes with their paths, in the order ticked, as the
 * select_result extra. Back finishes with RESULT_CANCELED. Its views are built in code.
 */
public class MultiImageSelectorActivity extends Activity {
    private final ArrayList<String> pictures = new ArrayList<String>();
    private final ArrayList<String> chosen = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int maxCount = getIntent().getIntExtra("max_select_count", 9);
        final boolean multi = getIntent().getIntExtra("select_count_mode", 1) == 1;
        for (String folder : new String[]{Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES}) {
            collect(Environment.getExternalStoragePublicDirectory(folder));
        }

        final ListView listView = new ListView(this);
        listView.setChoiceMode(multi ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(this, multi
                ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_single_choice, pictures));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = pictures.get(position);
                if (!multi) {
                    chosen.clear();
                    chosen.add(path);
                } else if (!chosen.remove(path)) {
                    if (chosen.size() < maxCount) {
                        chosen.add(path);
                    } else {
                        listView.setItemChecked(position, false);
                    }
                }
            }
        });

        Button okButton = new Button(this);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_OK, new Intent().putStringArrayListExtra("select_result", chosen));
                finish();
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(okButton);
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
    }

    private void collect(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (file.isDirectory()) {
                collect(file);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                pictures.add(file.getAbsolutePath());
            }
        }
    }
}
