/*
 * Settings screen that inflates the preference XML, fills the operation and level lists from array
 * resources and shows each list's current choice in its summary. The level list uses the partial
 * or full arrays according to an int extra on the host activity's intent, and the partial arrays
 * when that extra is absent. While the fragment is resumed it listens to the shared preferences
 * and refreshes the matching summary when either list changes. It registers that listener in
 * onResume and removes it in onPause.
 */
package com.elrivex.littleprofessor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // A null root key inflates the whole hierarchy, so rootKey is not used.
        setPreferencesFromResource(R.xml.preferences, null);

        Activity act = getActivity();
        // Default kept when there is no activity or intent, and returned by getIntExtra when the
        // extra is missing.
        int levelLimit = Engine.LEVEL_LIMIT_PART;

        Intent i = null;
        if (act != null) {
            i = act.getIntent();
        }
        if (i != null) {
            levelLimit = i.getIntExtra("com.elrivex.littleprofessor_set.lel", Engine.LEVEL_LIMIT_PART);
        }

        ListPreference list_op = findPreference("list_operation");
        if (list_op != null) {
            // Entries and values set here replace any defined in the XML. They are set before
            // getEntry, which looks up the stored value in them.
            list_op.setEntries(R.array.operation_array);
            list_op.setEntryValues(R.array.operation_array_values);
            list_op.setSummary(getString(R.string.setting_operation_summ)
                    + ": " + list_op.getEntry());
        }

        ListPreference list_level = findPreference("list_level");
        if (list_level != null) {

            // Matches LevelDialog, which uses the same partial or full array for the same limit
            // value.
            if (levelLimit == Engine.LEVEL_LIMIT_PART) {
                list_level.setEntries(R.array.level_array_partial);
                list_level.setEntryValues(R.array.level_array_partial_values);
            } else {
                list_level.setEntries(R.array.level_array);
                list_level.setEntryValues(R.array.level_array_values);
            }
            list_level.setSummary(getString(R.string.setting_level_summ)
                + ": " + list_level.getEntry());
        }
    }

    /**
     * Called by the shared preferences after a write to a key; only the two list keys are handled
     * and others are ignored. The summary text is built as in onCreatePreferences.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("list_operation")) {
            ListPreference pref = findPreference(key);
            if (pref != null) {
                pref.setSummary(getString(R.string.setting_operation_summ)
                                + ": " + pref.getEntry());
            }

        } else if (key.equals("list_level")) {
            ListPreference pref = findPreference(key);
            if (pref != null) {
                pref.setSummary(getString(R.string.setting_level_summ)
                                + ": " + pref.getEntry());
            }
        }
    }
    @Override
    public void onStart() {
        super.onStart();

    }
    @Override
    public void onResume() {
        super.onResume();

        // Listen for preference changes to keep the summaries current
        PreferenceScreen preferences = getPreferenceScreen();
        if (preferences != null) {
            SharedPreferences sharedPrefs = preferences.getSharedPreferences();
            if (sharedPrefs != null) {
                // Registration is paired with removal in onPause, so summaries update only while
                // the fragment is resumed.
                sharedPrefs.registerOnSharedPreferenceChangeListener(this);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister the preference change listener
        PreferenceScreen preferences = getPreferenceScreen();
        if (preferences != null) {
            SharedPreferences sharedPrefs = preferences.getSharedPreferences();
            if (sharedPrefs != null) {
                sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
            }
        }
    }

    /**
     * Only defers to the superclass; listener removal already happened in onPause.
     */
    @Override
    public void onStop() {
        super.onStop();
    }
}
