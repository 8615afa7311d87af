/*
 * Shows the language and appearance settings. A tap on the language item opens a separate language
 * activity, a theme change restarts the app, and the comments item only gets the base change
 * handling. The language item's summary is built once, at creation, from the stored language code.
 */
package com.raldatix.callrecordercore.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.Preference;

import com.raldatix.callrecorder.R;
import com.raldatix.callrecordercore.LanguageSettingsActivity;
import com.raldatix.callrecordercore.ServiceUtil;

import java.util.Locale;

public class LanguagePreferenceFragment extends BasePreferenceFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);

        prefManager.findPreference("language_change").setOnPreferenceClickListener(this);
        prefManager.findPreference("app-theme").setOnPreferenceChangeListener(this);
        prefManager.findPreference("call_subject_comments").setOnPreferenceChangeListener(this);
        updateLanguageSummary();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // A theme change restarts the app at once; every change still returns true so the new
        // value is stored.
        super.onPreferenceChange(preference, newValue);
        if (lastKey.equals("app-theme")) {
            ServiceUtil.restartApp(getActivity());
        }

        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        super.onPreferenceClick(preference);
        if (lastKey.equals("language_change")) {
            // The language activity is launched through startActivitySafely, given the context,
            // the intent and a tag string; the click returns false as not consumed.
            lastIntent = new Intent(getActivity(), LanguageSettingsActivity.class);
            ServiceUtil.startActivitySafely(context, lastIntent, "ViewPreferenceFragment");
        }

        return false;
    }

    @Override
    protected void onSettingChanged(String key, String value) {

    }

    @Override
    protected void showConfirmDialog(ConfirmAction action) {

    }

    /**
     * Derives the summary from the stored "language_selected" string, defaulting to empty. An
     * empty locale string shows the system-default text. A locale whose language is "ph" is shown
     * through Locale("fil")'s display name instead. Any other locale shows its own display
     * language in the device's current locale.
     */
    private void updateLanguageSummary() {
        String lang = sharedPreferences.getString("language_selected","");
        Locale locale = ServiceUtil.getLocaleFromString(lang);
        Preference languageChangePreference = prefManager.findPreference("language_change");
        if (locale.toString().equals("")) {
            languageChangePreference.setSummary(getResources().getString(R.string.system_default));
        }
        else if (locale.getLanguage().equals("ph")) {
            locale = new Locale("fil");
            languageChangePreference.setSummary(locale.getDisplayLanguage());
        }
        else {
            languageChangePreference.setSummary(locale.getDisplayLanguage());
        }
    }

}
