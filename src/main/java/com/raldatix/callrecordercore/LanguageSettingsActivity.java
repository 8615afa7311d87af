/*
 * Lists the language choices and applies the tapped one. codes and names are filled in step, so
 * one row position indexes both, and position 0 is the system default.
 */
package com.raldatix.callrecordercore;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.raldatix.callrecorder.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the app language: the system default or one of the supported languages. The choice is
 * stored in "language_selected" ("" for the system default), applied and the app restarted.
 */
public class LanguageSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<String> codes = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // The empty code stands for the system default and always sits at position 0.
        codes.add("");
        names.add(getString(R.string.system_default));
        for (String code : AppSettings.supportedLanguages) {
            codes.add(code);
            names.add(ServiceUtil.getLocaleFromString(code).getDisplayName());
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pref is written before the restart so the restarted app reapplies the same
                // choice; setLocale applies it to this context at once. The codes list is final so
                // the click listener can read it.
                ServiceUtil.setStringPref(LanguageSettingsActivity.this, "language_selected", codes.get(position));
                ServiceUtil.setLocale(LanguageSettingsActivity.this, codes.get(position));
                ServiceUtil.restartApp(LanguageSettingsActivity.this);
                finish();
            }
        });
        setContentView(list);
    }
}
