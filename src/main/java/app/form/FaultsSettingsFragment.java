package app.form;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import it.mic.terremoto.R;

/**
 * The five fault layer switches of the map. Each change sets its AppSettings flag; the switch
 * stores the value in the preferences.
 */
public class FaultsSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.impostazioni_faglie, rootKey);

        for (int i = 1; i <= 5; i++) {
            findPreference("pref_faglie_" + i).setOnPreferenceChangeListener(this);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean show = (Boolean) newValue;
        switch (preference.getKey()) {
            case "pref_faglie_1":
                AppSettings.showPrimaryOverlay = show;
                break;
            case "pref_faglie_2":
                AppSettings.showSecondaryOverlay = show;
                break;
            case "pref_faglie_3":
                AppSettings.showTertiaryOverlay = show;
                break;
            case "pref_faglie_4":
                AppSettings.showQuaternaryOverlay = show;
                break;
            case "pref_faglie_5":
                AppSettings.showQuinaryOverlay = show;
                break;
        }
        // true: the switch saves the new value
        return true;
    }
}
