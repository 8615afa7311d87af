/*
 * A folder chooser activity. onCreate builds a Select button above a list, then show fills the
 * shared names list for a folder and notifies the adapter. current holds the folder on screen, and
 * both the row clicks and Select read it. show has to run after the adapter exists, which is why
 * it comes last in onCreate.
 */
package com.raldatix.callrecordercore;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.raldatix.callrecorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Browses folders from external storage (a ".." row goes up); "Select" returns the shown folder as
 * the extra "chosenDir".
 */
public class DirectoryPicker extends AppCompatActivity {

    private File current;
    private final List<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Button select = new Button(this);
        select.setText(R.string.select);
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the folder being shown, not a tapped row.
                setResult(RESULT_OK, new Intent().putExtra("chosenDir", current.getAbsolutePath()));
                finish();
            }
        });
        root.addView(select);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 is ".." only when the folder has a parent, matching how show builds the
                // list; at the root every row is a child folder name.
                show(position == 0 && current.getParentFile() != null ? current.getParentFile() : new File(current, names.get(position)));
            }
        });
        root.addView(list);
        setContentView(root);
        show(Environment.getExternalStorageDirectory());
    }

    /**
     * names is the adapter's backing list, so it is cleared and refilled in place and then
     * notified.
     */
    private void show(File dir) {
        current = dir;
        setTitle(dir.getAbsolutePath());
        names.clear();
        if (dir.getParentFile() != null) {
            names.add("..");
        }
        File[] children = dir.listFiles();
        List<String> folders = new ArrayList<>();
        // listFiles gives null for a folder it cannot read, which then shows no child folders.
        for (File child : children == null ? new File[0] : children) {
            if (child.isDirectory() && !child.isHidden()) {
                folders.add(child.getName());
            }
        }
        String[] sorted = folders.toArray(new String[0]);
        // A plain String sort is case-sensitive, so "Music" comes before "alarms".
        Arrays.sort(sorted);
        names.addAll(Arrays.asList(sorted));
        adapter.notifyDataSetChanged();
    }
}
