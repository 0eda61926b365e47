/*
 * Builds the push notification settings screen from an XML preference layout and keeps the shared
 * static AppSettings in step with what the user changes. onCreatePreferences loads the layout,
 * adds up to six source switches built in code, and sets enabled states from location, distance
 * and Play Services availability. While the fragment is between onResume and onStop it listens for
 * preference changes, copying each into AppSettings and marking source or near-magnitude edits. On
 * stop it compares the current magnitude and source set with snapshots taken earlier and calls
 * PushRegistration again only when they differ in a way that matters.
 */
package app.form;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.gms.common.GoogleApiAvailability;
import app.model.PushSource;
import app.push.PushRegistration;
import app.util.AppLog;
import it.mic.terremoto.R;
import it.mic.terremoto.impostazioni.api26.ImpostazioniPushCanaliActivityApi26;
import it.mic.terremoto.impostazioni.api26.ImpostazioniPushLontanoCanaliActivityApi26;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RequiresApi(api = Build.VERSION_CODES.O)
public class PushSettingsFragmentApi26 extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "TerremotoMainActivity";

    /**
     * Default shared preferences, assigned in onCreatePreferences; onActivityCreated and onStop
     * read it, so both depend on onCreatePreferences having run first.
     */
    private SharedPreferences prefs = null;

    private PreferenceCategory sourceCategory = null;
    private ListPreference magnitudeMinPref = null;
    private ListPreference distancePref = null;
    private SwitchPreferenceCompat strongEventsSwitch = null;
    private PreferenceCategory farCategory = null;
    private ListPreference farMagnitudeMinPref = null;
    /**
     * Six switches are always created, but only the first getSourceCount() of them are added to
     * the screen; the rest keep their keys yet stay detached.
     */
    private SwitchPreferenceCompat sourceSwitch1 = null;
    private SwitchPreferenceCompat sourceSwitch2 = null;
    private SwitchPreferenceCompat sourceSwitch3 = null;
    private SwitchPreferenceCompat sourceSwitch4 = null;
    private SwitchPreferenceCompat sourceSwitch5 = null;
    private SwitchPreferenceCompat sourceSwitch6 = null;

    /**
     * Set only for changes to the near minimum magnitude or a source switch; far magnitude,
     * distance and strong-event changes leave it false, so alone they never cause re-registration
     * in onStop.
     */
    private boolean settingsChanged = false;
    /**
     * Snapshots taken at construction and again after each registration; onStop compares against
     * them to decide whether push registration must be redone.
     */
    private double initialMagnitude;
    private Set<String> initialSources;

    /**
     * The source set is copied into a new HashSet, so later adds and removes on
     * AppSettings.pushSources do not alter the snapshot that onStop compares against.
     */
    public PushSettingsFragmentApi26() {
        initialMagnitude = AppSettings.pushMinMagnitude;
        initialSources = new HashSet<>(AppSettings.pushSources);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // The XML must be loaded before any findPreference call below, or those lookups find
        // nothing.
        addPreferencesFromResource(R.xml.ultimo_form_impostazioni_push);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        magnitudeMinPref = (ListPreference) findPreference("pref_push_magnitudo_min");
        // The title shows the label of the stored value, so the current choice is visible without
        // opening the list.
        magnitudeMinPref.setTitle(getString(R.string.impostazioni_push_magnitudo_min) + ": " + magnitudeMinPref.getEntry());

        distancePref = (ListPreference) findPreference("pref_push_distanzamax");
        // Only the labels are swapped when units is "2"; the entry values stay the same, so the
        // stored distance and its parsing are unaffected.
        if (AppSettings.units.equals("2")) {
            distancePref.setEntries(R.array.impost_label_distanza2);
        }
        distancePref.setTitle(getString(R.string.impostazioni_push_distanzamax) + ": " + distancePref.getEntry());

        findPreference("pref_api26_push_canali").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference p) {
                // Apri activity per la gestione dei canali push api 26
                Intent open = new Intent(getActivity(), ImpostazioniPushCanaliActivityApi26.class);
                startActivity(open);
                return true;
            }
        });

        strongEventsSwitch = (SwitchPreferenceCompat) findPreference("pref_push_forza_invio_eventi_forti");

        farCategory = (PreferenceCategory) findPreference("pref_push_categoria_lontano");

        farMagnitudeMinPref = (ListPreference) findPreference("pref_push_lontano_magnitudo_min");
        // Must run after both magnitude lists are found, since it narrows the far list using the
        // near list's stored value.
        updateFarMagnitudeEntries(magnitudeMinPref.getValue());

        findPreference("pref_api26_push_lontano_canali").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference p) {
                // Apri activity per la gestione dei canali push api 26
                Intent open = new Intent(getActivity(), ImpostazioniPushLontanoCanaliActivityApi26.class);
                startActivity(open);
                return true;
            }
        });

        // Enable rules: location off disables distance, strong-event switch and far category; a
        // distance of 0 disables the latter two; otherwise the far category follows the
        // strong-event switch. onSharedPreferenceChanged repeats the distance and switch part of
        // these rules when those values change.
        if (!(AppSettings.locationEnabled)) {
            distancePref.setEnabled(false);
            strongEventsSwitch.setEnabled(false);
            farCategory.setEnabled(false);
        } else {
            if (AppSettings.pushMaxDistance == 0) {
                strongEventsSwitch.setEnabled(false);
                farCategory.setEnabled(false);
            } else {
                strongEventsSwitch.setEnabled(true);

                if (strongEventsSwitch.isChecked()) {
                    farCategory.setEnabled(true);
                } else {
                    farCategory.setEnabled(false);
                }
            }
        }

        //region Sistema SourceSwitch dinamico
        //region Creo pulsanti sorgenti [dinamico]
        sourceCategory = (PreferenceCategory) findPreference("pref_push_gruppo_fonti");

        // Init switch in modo statico
        sourceSwitch1 = new SwitchPreferenceCompat(getActivity());
        sourceSwitch2 = new SwitchPreferenceCompat(getActivity());
        sourceSwitch3 = new SwitchPreferenceCompat(getActivity());
        sourceSwitch4 = new SwitchPreferenceCompat(getActivity());
        sourceSwitch5 = new SwitchPreferenceCompat(getActivity());
        sourceSwitch6 = new SwitchPreferenceCompat(getActivity());

        // Forzo valori preferenza su switch aggiunti per aggiorna
        sourceSwitch1.setKey("pref_push_sorgente_1");
        // Keys are set before the switches are added so each one binds to its stored boolean, and
        // so onSharedPreferenceChanged can tell the sources apart by key.
        sourceSwitch2.setKey("pref_push_sorgente_2");
        sourceSwitch3.setKey("pref_push_sorgente_3");
        sourceSwitch4.setKey("pref_push_sorgente_4");
        sourceSwitch5.setKey("pref_push_sorgente_5");
        sourceSwitch6.setKey("pref_push_sorgente_6");

        // Each switch is attached only when the source count is greater than its index. For
        // example, with four sources switches 1 to 4 appear in order 0 to 3, and switches 5 and 6
        // are never added.
        if (AppSettings.getSourceCount() > 0) {
            sourceCategory.addPreference(sourceSwitch1);
            PushSource p1 = AppSettings.getSource(0);
            sourceSwitch1.setTitle(p1.name);
            sourceSwitch1.setSummary(p1.description);
            sourceSwitch1.setIcon(R.drawable.piesplu_globo);
            sourceSwitch1.setOrder(0);

            // The switch starts checked exactly when the source's name is already in
            // AppSettings.pushSources, whatever its stored boolean says.
            if (AppSettings.pushSources.contains(p1.name)) {
                sourceSwitch1.setChecked(true);
            } else {
                sourceSwitch1.setChecked(false);
            }
        }

        if (1 < AppSettings.getSourceCount()) {
            sourceCategory.addPreference(sourceSwitch2);
            PushSource p2 = AppSettings.getSource(1);
            sourceSwitch2.setTitle(p2.name);
            sourceSwitch2.setSummary(p2.description);
            sourceSwitch2.setIcon(R.drawable.piesplu_globo);
            sourceSwitch2.setOrder(1);

            if (AppSettings.pushSources.contains(p2.name)) {
                sourceSwitch2.setChecked(true);
            } else {
                sourceSwitch2.setChecked(false);
            }
        }

        if (2 < AppSettings.getSourceCount()) {
            sourceCategory.addPreference(sourceSwitch3);
            PushSource p3 = AppSettings.getSource(2);
            sourceSwitch3.setTitle(p3.name);
            sourceSwitch3.setSummary(p3.description);
            sourceSwitch3.setIcon(R.drawable.piesplu_globo);
            sourceSwitch3.setOrder(2);

            if (AppSettings.pushSources.contains(p3.name)) {
                sourceSwitch3.setChecked(true);
            } else {
                sourceSwitch3.setChecked(false);
            }
        }

        if (3 < AppSettings.getSourceCount()) {
            sourceCategory.addPreference(sourceSwitch4);
            PushSource p4 = AppSettings.getSource(3);
            sourceSwitch4.setTitle(p4.name);
            sourceSwitch4.setSummary(p4.description);
            sourceSwitch4.setIcon(R.drawable.piesplu_globo);
            sourceSwitch4.setOrder(3);

            if (AppSettings.pushSources.contains(p4.name)) {
                sourceSwitch4.setChecked(true);
            } else {
                sourceSwitch4.setChecked(false);
            }
        }

        if (4 < AppSettings.getSourceCount()) {
            sourceCategory.addPreference(sourceSwitch5);
            PushSource p5 = AppSettings.getSource(4);
            sourceSwitch5.setTitle(p5.name);
            sourceSwitch5.setSummary(p5.description);
            sourceSwitch5.setIcon(R.drawable.piesplu_globo);
            sourceSwitch5.setOrder(4);

            if (AppSettings.pushSources.contains(p5.name)) {
                sourceSwitch5.setChecked(true);
            } else {
                sourceSwitch5.setChecked(false);
            }
        }

        if (5 < AppSettings.getSourceCount()) {
            sourceCategory.addPreference(sourceSwitch6);
            PushSource p6 = AppSettings.getSource(5);
            sourceSwitch6.setTitle(p6.name);
            sourceSwitch6.setSummary(p6.description);
            sourceSwitch6.setIcon(R.drawable.piesplu_globo);
            sourceSwitch6.setOrder(5);

            if (AppSettings.pushSources.contains(p6.name)) {
                sourceSwitch6.setChecked(true);
            } else {
                sourceSwitch6.setChecked(false);
            }
        }
        //endregion

        if (AppSettings.reloadPushSources) {
            // Titles hold the source names set above, so this recheck matches switches against the
            // set by name; a detached switch has no title and so is not found in the set.
            if (AppSettings.pushSources.contains(sourceSwitch1.getTitle())) {
                sourceSwitch1.setChecked(true);
            } else {
                sourceSwitch1.setChecked(false);
            }

            if (AppSettings.pushSources.contains(sourceSwitch2.getTitle())) {
                sourceSwitch2.setChecked(true);
            } else {
                sourceSwitch2.setChecked(false);
            }

            if (AppSettings.pushSources.contains(sourceSwitch3.getTitle())) {
                sourceSwitch3.setChecked(true);
            } else {
                sourceSwitch3.setChecked(false);
            }

            if (AppSettings.pushSources.contains(sourceSwitch4.getTitle())) {
                sourceSwitch4.setChecked(true);
            } else {
                sourceSwitch4.setChecked(false);
            }

            if (AppSettings.pushSources.contains(sourceSwitch5.getTitle())) {
                sourceSwitch5.setChecked(true);
            } else {
                sourceSwitch5.setChecked(false);
            }

            if (AppSettings.pushSources.contains(sourceSwitch6.getTitle())) {
                sourceSwitch6.setChecked(true);
            } else {
                sourceSwitch6.setChecked(false);
            }

            // Clearing the flag makes this recheck happen once per request rather than each time
            // the screen is built.
            AppSettings.reloadPushSources = false; //Forza false per pannello impostazioni
        }
        //endregion

        // Verifica play services
        boolean playServicesAvailable = checkPlayServices();
        // Without Play Services the source switches and both magnitude lists are disabled, while
        // distance and the strong-event switch keep the state chosen above.
        if (!playServicesAvailable) {
            sourceSwitch1.setEnabled(false);
            sourceSwitch2.setEnabled(false);
            sourceSwitch3.setEnabled(false);
            sourceSwitch4.setEnabled(false);
            sourceSwitch5.setEnabled(false);
            sourceSwitch6.setEnabled(false);

            magnitudeMinPref.setEnabled(false);
            farMagnitudeMinPref.setEnabled(false);
        }
    }

    /**
     * Restricts the far magnitude list to values after the near minimum. If values were
     * {"2","3","4"} and the near value "3", the index becomes 2 and the far list keeps only "4";
     * if the near value is not found, the index stays 0 and the full list remains.
     */
    private void updateFarMagnitudeEntries(String currentValue) {
        String[] names = getResources().getStringArray(R.array.impost_label_m_min_push);
        String[] values = getResources().getStringArray(R.array.impost_val_m_min_push);

        int magnitudeIndex = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(currentValue)) {
                magnitudeIndex = i + 1;
                break;
            }
        }

        String[] filteredNames = Arrays.copyOfRange(names, magnitudeIndex, names.length);
        String[] filteredValues = Arrays.copyOfRange(values, magnitudeIndex, values.length);

        // The far value is compared with the first remaining value as strings; when it is not
        // greater, it is moved up to that first value so it stays inside the shortened list.
        if (farMagnitudeMinPref.getValue().compareTo(filteredValues[0]) <= 0) {
            farMagnitudeMinPref.setValue(filteredValues[0]);
        }

        // Entries are replaced after the value is adjusted, so the title below reads the entry
        // label of the updated value.
        farMagnitudeMinPref.setEntries(filteredNames);
        farMagnitudeMinPref.setEntryValues(filteredValues);
        farMagnitudeMinPref.setTitle(getString(R.string.impostazioni_push_magnitudo_min) + ": " + farMagnitudeMinPref.getEntry());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onStop, so changes are only tracked while the screen is
        // visible; registering again on each resume matches the removal on each stop.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The views are looked up in the hosting activity's layout, not in this fragment; the null
        // checks let the screen work in an activity lacking them. With no stored status, the
        // status bar is hidden.
        if (prefs.contains("pref_push_stato_descrizione")) {
            TextView statusDescrizione = (TextView) getActivity().findViewById(R.id.impostazioni_stato_push_descrizione);
            String pushStatus = prefs.getString("pref_push_stato_descrizione", getString(R.string.txt_impostazioni_push_status_nr));
            if (pushStatus != null && (statusDescrizione != null)) {
                statusDescrizione.setText(pushStatus);
            }
        } else {
            //Nascondo barraStatoPush
            LinearLayout barraStatoPush = (LinearLayout) getActivity().findViewById(R.id.barraStatoPush);
            if (barraStatoPush != null) {
                barraStatoPush.setVisibility(View.GONE);
            }
        }
    }

    //region Modifica valore impostazioni
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Null or empty keys are ignored before anything is recorded.
        if (key != null && !key.isEmpty()) {

            // The shared list is created on first use; each change is appended, so the same key
            // can appear several times.
            if (AppSettings.changedKeys == null) {
                AppSettings.changedKeys = new ArrayList<String>();
            }
            AppSettings.changedKeys.add(key);  // Aggiorna elenco chiavi modificate

            if (key.equals("pref_push_magnitudo_min")) {
                magnitudeMinPref.setTitle(getString(R.string.impostazioni_push_magnitudo_min) + ": " + magnitudeMinPref.getEntry());
                // The parsed value goes straight into AppSettings, so onStop compares the new
                // magnitude against the snapshot.
                AppSettings.pushMinMagnitude = Double.parseDouble(magnitudeMinPref.getValue());
                settingsChanged = true;

                // Update entries for the new magnitude restriction.
                updateFarMagnitudeEntries(magnitudeMinPref.getValue());

            } else if (key.equals("pref_push_lontano_magnitudo_min")) {
                farMagnitudeMinPref.setTitle(getString(R.string.impostazioni_push_magnitudo_min) + ": " + farMagnitudeMinPref.getEntry());
                // Stored in AppSettings but settingsChanged is left untouched, so this alone does
                // not trigger re-registration.
                AppSettings.pushFarMinMagnitude = Double.parseDouble(farMagnitudeMinPref.getValue());

            } else if (key.equals("pref_push_distanzamax")) {
                distancePref.setTitle(getString(R.string.impostazioni_push_distanzamax) + ": " + distancePref.getEntry());
                // A distance of 0 also unchecks and disables the strong-event switch and disables
                // the far category; a non-zero distance re-enables the switch and lets the far
                // category follow its checked state.
                AppSettings.pushMaxDistance = Integer.parseInt(distancePref.getValue());

                if (AppSettings.pushMaxDistance == 0) {
                    farCategory.setEnabled(false);
                    strongEventsSwitch.setChecked(false);
                    strongEventsSwitch.setEnabled(false);
                } else {
                    strongEventsSwitch.setEnabled(true);

                    if (strongEventsSwitch.isChecked()) {
                        farCategory.setEnabled(true);
                    } else {
                        farCategory.setEnabled(false);
                    }
                }

            } else if (key.equals("pref_push_forza_invio_eventi_forti")) {
                if (strongEventsSwitch.isChecked()) {
                    farCategory.setEnabled(true);
                } else {
                    farCategory.setEnabled(false);
                }

            //Aggiorna sorgenti [dinamico]
            } else if (key.equals("pref_push_sorgente_1")) {
                // The stored boolean decides between adding and removing the source; the switch
                // title supplies the source name.
                if (sharedPreferences.getBoolean("pref_push_sorgente_1", false)) {
                    // pushSources is a set of strings, so adding a name already present leaves it
                    // unchanged.
                    AppSettings.pushSources.add((String) sourceSwitch1.getTitle());
                } else {
                    AppSettings.pushSources.remove(sourceSwitch1.getTitle());
                }

                settingsChanged = true;
            } else if (key.equals("pref_push_sorgente_2")) {
                if (sharedPreferences.getBoolean("pref_push_sorgente_2", false)) {
                    AppSettings.pushSources.add((String) sourceSwitch2.getTitle());
                } else {
                    AppSettings.pushSources.remove(sourceSwitch2.getTitle());
                }

                settingsChanged = true;
            } else if (key.equals("pref_push_sorgente_3")) {
                if (sharedPreferences.getBoolean("pref_push_sorgente_3", false)) {
                    AppSettings.pushSources.add((String) sourceSwitch3.getTitle());
                } else {
                    AppSettings.pushSources.remove(sourceSwitch3.getTitle());
                }

                settingsChanged = true;
            } else if (key.equals("pref_push_sorgente_4")) {
                if (sharedPreferences.getBoolean("pref_push_sorgente_4", false)) {
                    AppSettings.pushSources.add((String) sourceSwitch4.getTitle());
                } else {
                    AppSettings.pushSources.remove(sourceSwitch4.getTitle());
                }

                settingsChanged = true;
            } else if (key.equals("pref_push_sorgente_5")) {
                if (sharedPreferences.getBoolean("pref_push_sorgente_5", false)) {
                    AppSettings.pushSources.add((String) sourceSwitch5.getTitle());
                } else {
                    AppSettings.pushSources.remove(sourceSwitch5.getTitle());
                }

                settingsChanged = true;
            }

            // Checked outside the else-if chain above, but the keys are distinct, so at most one
            // source branch runs per change.
            if (key.equals("pref_push_sorgente_6")) {
                if (sharedPreferences.getBoolean("pref_push_sorgente_6", false)) {
                    AppSettings.pushSources.add((String) sourceSwitch6.getTitle());
                } else {
                    AppSettings.pushSources.remove(sourceSwitch6.getTitle());
                }

                settingsChanged = true;
            }
        }
    }
    //endregion

    @Override
    public void onStop() {
        // Unregistering first keeps the source list write below from reaching
        // onSharedPreferenceChanged and being logged in changedKeys.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        if (settingsChanged) {
            // Re-registers when the source set differs from the snapshot in either direction, or
            // when the set is non-empty and the integer part of the magnitude changed. For
            // example, moving from 3.5 to 3.9 compares 3 with 3 and causes no re-registration,
            // while 3.9 to 4.0 does.
            if ((!AppSettings.pushSources.isEmpty() && (int) initialMagnitude != (int) AppSettings.pushMinMagnitude) || ((!initialSources.containsAll(AppSettings.pushSources) || (!AppSettings.pushSources.containsAll(initialSources))))) {
                PushRegistration.register(getActivity(), false, AppSettings.pushMinMagnitude, AppSettings.pushSources, prefs);
                // The registered source set is also persisted so it is available the next time
                // settings are loaded.
                prefs.edit().putStringSet("pref_push_lista_sorgenti", AppSettings.pushSources).apply();
                // The snapshots are reset to what was just registered, so a later stop with no
                // further edits does not register again.
                initialMagnitude = AppSettings.pushMinMagnitude;
                initialSources = new HashSet<>(AppSettings.pushSources);
            }
        }

        super.onStop();
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability checker = GoogleApiAvailability.getInstance();
        int pgaCode = checker.isGooglePlayServicesAvailable(getActivity());
        // In the Play Services library a code of 0 means success; any other code makes this return
        // false.
        if (pgaCode != 0) {
            if (checker.isUserResolvableError(pgaCode)) {
                // A resolvable error shows the library's own dialog with request code 9000, but
                // this check still returns false, so the controls stay disabled for this creation.
                checker.getErrorDialog(getActivity(), pgaCode, 9000).show();
            } else {
                AppLog.info(TAG, "Questo dispositivo non supporta il push.");
                Toast.makeText(getActivity(), getString(R.string.txt_gcm_non_disponibile), Toast.LENGTH_LONG).show();
            }
            return false;
        }
        return true;
    }
}
