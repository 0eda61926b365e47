/*
 * Shows and edits the push notification settings as an Android preference screen, and copies each
 * edit into static AppSettings fields. onCreate loads the XML preferences and builds up to six
 * source switches from the AppSettings sources. It also fills titles with the current choices and
 * enables or disables the dependent items from the location, distance and strong-event settings.
 * Between onResume and onStop the fragment listens for SharedPreferences changes and keeps titles,
 * AppSettings values and the prefsChanged flag up to date. onStop compares magnitude and sources
 * with the snapshots taken at the last registration and, if they differ, calls
 * PushRegistration.register.
 */
package app.form;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.R;
import app.model.PushSource;
import app.push.PushRegistration;
import app.util.AppLog;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Fragment for push notification settings
 */
public class PushSettingsFragmentApi24 extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onCreate and read by updateRingtoneSummary, onActivityCreated,
     * onRequestPermissionsResult and onStop, so none of these may run before onCreate.
     */
    private SharedPreferences prefs = null;

    /**
     * Category that receives the source switches created in onCreate.
     */
    private PreferenceCategory sourcesCategory = null;

    /**
     * Near minimum magnitude list; its value also decides which entries the far minimum list may
     * offer.
     */
    private ListPreference minMagnitude = null;

    private RingtonePreference audioRingtone = null;

    /**
     * Maximum distance list; a parsed value of 0 disables the strong-events switch and the far
     * category.
     */
    private ListPreference maxDistance = null;

    /**
     * While this switch is checked and enabled, the far category is enabled; otherwise the far
     * category is disabled.
     */
    private SwitchPreference strongEventsForce = null;

    /**
     * Holds the far-event settings; enabled only when location is on, distance is non-zero and the
     * strong-events switch is checked.
     */
    private PreferenceCategory farCategory = null;

    /**
     * Its entries are cut by updateFarMagnitudeEntries to values after the near minimum.
     */
    private ListPreference farMinMagnitude = null;

    private RingtonePreference farAudioRingtone = null;

    /**
     * The six source switches are built in code, not in the XML, with keys pref_push_sorgente_1 to
     * _6 bound to source positions 0 to 5; only the first getSourceCount of them are added to the
     * screen.
     */
    private SwitchPreference source1 = null;
    private SwitchPreference source2 = null;
    private SwitchPreference source3 = null;
    private SwitchPreference source4 = null;
    private SwitchPreference source5 = null;
    private SwitchPreference source6 = null;

    /**
     * Set only by near magnitude and source edits, so a change of distance, far magnitude or
     * ringtone alone never lets onStop re-register.
     */
    private boolean prefsChanged = false;
    /**
     * Both snapshots are taken when the fragment is constructed and again after each registration,
     * and onStop compares against them to decide whether to register again. The HashSet copy keeps
     * later edits of AppSettings.pushSources out of initialSources.
     */
    private double savedMinMagnitude = AppSettings.pushMinMagnitude;
    private Set<String> initialSources = new HashSet<>(AppSettings.pushSources);

    /**
     * Because these are final ints with constant initialisers, they can serve as case labels in
     * onRequestPermissionsResult; updateRingtoneSummary passes them to requestPermissions.
     */
    private final int audioRequestCode = 1;
    private final int farAudioRequestCode = 2;

    /**
     * Returns true only when Google Play Services reports a result code of 0. Otherwise it shows
     * the library's fix-up dialog for errors the user can resolve, or a toast for errors they
     * cannot, and returns false.
     */
    private boolean checkPlayServices() {

        boolean playServicesAvailable = true;

        GoogleApiAvailability availabilityFactory = GoogleApiAvailability.getInstance();

        int resultCode = availabilityFactory.isGooglePlayServicesAvailable(getActivity());
        // 0 means the services are available
        if (resultCode != 0) {
            if (availabilityFactory.isUserResolvableError(resultCode)) {
                // The dialog only offers a fix; this method still returns false, so onCreate
                // disables the push controls for this showing of the screen.
                availabilityFactory.getErrorDialog(getActivity(), resultCode, 9000).show();
            } else {
                AppLog.info("TerremotoMainActivity", "Questo dispositivo non supporta il push.");
                Toast.makeText(getActivity(), getString(R.string.push_non_supportato), Toast.LENGTH_LONG).show();
            }
            playServicesAvailable = false;
        }

        return playServicesAvailable;
    }

    /**
     * Limits the far minimum list to the entries after the near minimum nmin. Example with values
     * {"2","3","4"}: nmin "3" is found at index 1, the list starts at index 2 and offers only "4";
     * if nmin is not found, the whole list is kept.
     */
    private void updateFarMagnitudeEntries(final String nmin) {

        String[] magnitudo = getResources().getStringArray(R.array.lista_magnitudo);
        String[] magnitudoValues = getResources().getStringArray(R.array.lista_magnitudo_values);

        int i;
        for (i = 0; i < magnitudoValues.length; i++) {
            if (magnitudoValues[i].equals(nmin))
                break;
        }
        // start right after the near minimum; all values if it was not found
        i = (i < magnitudoValues.length) ? i + 1 : 0;

        // Labels and values are cut from the same start index, so both arrays must have the same
        // length and order in the resources.
        String[] magnitudoNew = Arrays.copyOfRange(magnitudo, i, magnitudo.length);
        String[] magnitudoValuesNew = Arrays.copyOfRange(magnitudoValues, i, magnitudoValues.length);

        String currentValueFarMagNew = farMinMagnitude.getValue();
        // String compareTo is lexicographic. If the stored far value sorts at or before the first
        // allowed value, it is replaced by that first value before the entries are swapped.
        if (currentValueFarMagNew.compareTo(magnitudoValuesNew[0]) <= 0)
            farMinMagnitude.setValue(magnitudoValuesNew[0]);

        farMinMagnitude.setEntries(magnitudoNew);
        farMinMagnitude.setEntryValues(magnitudoValuesNew);
        // getEntry is read after the new entries are set, so the title matches the cut list.
        farMinMagnitude.setTitle(getString(R.string.pref_push_magnitudo_min_text) + ": " + farMinMagnitude.getEntry());
    }

    /**
     * Sets the ringtone title from the URI stored under prefKey. A missing value becomes the
     * system default notification URI, and an empty value shows "none". External or file URIs can
     * trigger a storage permission request, and the ringtone's own title is added when
     * RingtoneManager can resolve it. A negative requestCode never asks for permission.
     */
    private void updateRingtoneSummary(final RingtonePreference ringtone, final String prefKey, final int requestCode) {

        if (ringtone == null) {
            return;
        }

        String ringtonePath = prefs.getString(prefKey, null);
        if (ringtonePath == null) {
            // Writes the default into the preferences, so later reads, including
            // onRequestPermissionsResult, find a stored value instead of null.
            prefs.edit().putString(prefKey, Settings.System.DEFAULT_NOTIFICATION_URI.toString()).apply();
            // Re-read so ringtonePath is the stored default string and follows the non-null branch
            // below.
            ringtonePath = prefs.getString(prefKey, null);
        }

        Uri ringtoneUri = null;

        if (ringtonePath != null) {

            // An empty stored string stands for a silent choice; no URI lookup is done and the
            // method ends here.
            if (ringtonePath.isEmpty()) {
                ringtone.setTitle(getString(R.string.pref_ringtone_text) + ": " + getString(R.string.ringtone_nessuno));
                return;
            } else {
                ringtoneUri = Uri.parse(ringtonePath);
                // richiedo il permesso di accesso esterno solo se possibile e se non può essere concesso
                // automaticamente (suoneria esterna).
                if ((requestCode >= 0) && (ringtoneUri != null) &&
                        (ringtonePath.contains("external") || (ringtonePath.contains("file:")))) {
                    // The request is only made from Android N on, and onRequestPermissionsResult
                    // ignores results below N, so both sides use the same version check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            String[] permissions = new String[1];
                            permissions[0] = Manifest.permission.READ_EXTERNAL_STORAGE;
                            requestPermissions(permissions, requestCode);
                        }
                    }
                }
            }
        } else {
            // Falls back to the default notification sound for the title lookup when nothing is
            // stored.
            ringtoneUri = Settings.System.DEFAULT_NOTIFICATION_URI;
        }

        String ringtoneDescription = null;

        if (ringtoneUri != null) {
            Activity activity = getActivity();
            if (activity != null) {
                // Any failure while resolving or naming the ringtone is sent to Crashlytics, and
                // the plain title without a name is used below.
                try {
                    Ringtone suoneria = RingtoneManager.getRingtone(activity, ringtoneUri);
                    if (suoneria != null) {
                        //Gestione suoneria esterna o preinstallata
                        ringtoneDescription = suoneria.getTitle(activity);
                    }
                }
                catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        }

        // Without a resolved name, only the base label is shown, for example when there is no
        // activity or the lookup failed.
        if (ringtoneDescription != null) {
            ringtone.setTitle(getString(R.string.pref_ringtone_text) + ": " + ringtoneDescription);
        } else {
            ringtone.setTitle(getString(R.string.pref_ringtone_text));
        }
    }

    /**
     * Runs after onCreate, so prefs is already set. Shows the stored push status text in the
     * activity's textPushInfo view, or hides push_layout when no status was ever stored; each view
     * may be absent and is null-checked.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        if (prefs.contains("pref_push_stato_descrizione")) {

            TextView pushDescr = getActivity().findViewById(R.id.textPushInfo);

            // The default string only applies if the key vanishes between contains and getString.
            String testo = prefs.getString("pref_push_stato_descrizione",
                    getString(R.string.push_messaggio_richiesta_inviata));

            if ((testo != null) && (pushDescr != null)) {
                pushDescr.setText(testo);
            }

        } else {
            LinearLayout push_layout = getActivity().findViewById(R.id.push_layout);
            if (push_layout != null)
                push_layout.setVisibility(View.GONE);
        }

    }

    /**
     * Builds the screen state in a fixed order. Preferences are loaded before any findPreference
     * lookup, the near minimum is read before the far list is cut, and the source switches are
     * built before the reload and Play Services steps use all six of them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.push_notification_preferences2);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        minMagnitude = (ListPreference) findPreference("pref_push_magnitudo_min");

        // The title shows the chosen entry label, not the raw value; onSharedPreferenceChanged
        // rebuilds it the same way.
        String minMagnitudeTitle = getString(R.string.pref_push_magnitudo_min_text) + ": " + minMagnitude.getEntry();
        minMagnitude.setTitle(minMagnitudeTitle);

        maxDistance = (ListPreference) findPreference("pref_push_distanzamax");

        // Units setting "2" swaps only the visible distance labels; the stored values stay the
        // same.
        if (AppSettings.units.equals("2"))
            maxDistance.setEntries(R.array.lista_distanze);

        String maxDistanceTitle = getString(R.string.pref_push_distanzamax_text) + ": " + maxDistance.getEntry();

        maxDistance.setTitle(maxDistanceTitle);

        audioRingtone = (RingtonePreference) findPreference("pref_push_audio");

        // -1 shows the title without asking for storage permission while the screen opens.
        if (audioRingtone != null)
            updateRingtoneSummary(audioRingtone, "pref_push_audio", -1);

        strongEventsForce = (SwitchPreference) findPreference("pref_push_forza_invio_eventi_forti");

        farCategory = (PreferenceCategory) findPreference("pref_push_categoria_lontano");

        farMinMagnitude = (ListPreference) findPreference("pref_push_lontano_magnitudo_min");

        // Cuts the far list to match the near minimum already stored, before the user edits
        // anything.
        updateFarMagnitudeEntries(minMagnitude.getValue());

        farAudioRingtone = (RingtonePreference) findPreference("pref_push_lontano_audio");

        if (farAudioRingtone != null)
            updateRingtoneSummary(farAudioRingtone, "pref_push_lontano_audio", -1);

        // Dependency rules, mirrored in onSharedPreferenceChanged: location off disables distance,
        // strong events and far category. With location on, distance 0 disables strong events and
        // far category. Otherwise the far category follows the strong-events switch.
        if (!AppSettings.locationEnabled) {

            maxDistance.setEnabled(false);

            strongEventsForce.setEnabled(false);

            farCategory.setEnabled(false);

        } else {

            if (AppSettings.pushMaxDistance == 0) {

                strongEventsForce.setEnabled(false);

                farCategory.setEnabled(false);
            } else {

                strongEventsForce.setEnabled(true);

                if (strongEventsForce.isChecked()) {
                    farCategory.setEnabled(true);
                } else {
                    farCategory.setEnabled(false);
                }
            }
        }

        sourcesCategory = (PreferenceCategory) findPreference("pref_push_gruppo_fonti");

        // All six switches exist even when there are fewer sources, so later code can call them
        // without null checks; unattached ones are just not shown.
        source1 = new SwitchPreference(getActivity());
        source2 = new SwitchPreference(getActivity());
        source3 = new SwitchPreference(getActivity());
        source4 = new SwitchPreference(getActivity());
        source5 = new SwitchPreference(getActivity());
        source6 = new SwitchPreference(getActivity());

        source1.setKey("pref_push_sorgente_1");
        source2.setKey("pref_push_sorgente_2");
        source3.setKey("pref_push_sorgente_3");
        source4.setKey("pref_push_sorgente_4");
        source5.setKey("pref_push_sorgente_5");
        source6.setKey("pref_push_sorgente_6");

        // A switch is checked when the source's name is in AppSettings.pushSources. The listener
        // is only registered in onResume, so these setChecked calls are not seen by
        // onSharedPreferenceChanged.
        if (AppSettings.getSourceCount() > 0) {
            sourcesCategory.addPreference(source1);
            PushSource srcPref = AppSettings.getSource(0);
            source1.setTitle(srcPref.name);
            source1.setSummary(srcPref.description);
            source1.setIcon(R.drawable.ic_source_red_24dp);
            // Order follows the source index, so the switches appear in AppSettings source order.
            source1.setOrder(0);
            if (AppSettings.pushSources.contains(srcPref.name))
                source1.setChecked(true);
            else
                source1.setChecked(false);
        }

        if (1 < AppSettings.getSourceCount()) {
            sourcesCategory.addPreference(source2);
            PushSource srcPref = AppSettings.getSource(1);
            source2.setTitle(srcPref.name);
            source2.setSummary(srcPref.description);
            source2.setIcon(R.drawable.ic_source_red_24dp);
            source2.setOrder(1);
            if (AppSettings.pushSources.contains(srcPref.name))
                source2.setChecked(true);
            else
                source2.setChecked(false);

        }

        if (2 < AppSettings.getSourceCount()) {
            sourcesCategory.addPreference(source3);
            PushSource srcPref = AppSettings.getSource(2);
            source3.setTitle(srcPref.name);
            source3.setSummary(srcPref.description);
            source3.setIcon(R.drawable.ic_source_red_24dp);
            source3.setOrder(2);
            if (AppSettings.pushSources.contains(srcPref.name))
                source3.setChecked(true);
            else
                source3.setChecked(false);
        }

        if (3 < AppSettings.getSourceCount()) {
            sourcesCategory.addPreference(source4);
            PushSource srcPref = AppSettings.getSource(3);
            source4.setTitle(srcPref.name);
            source4.setSummary(srcPref.description);
            source4.setIcon(R.drawable.ic_source_red_24dp);
            source4.setOrder(3);
            if (AppSettings.pushSources.contains(srcPref.name))
                source4.setChecked(true);
            else
                source4.setChecked(false);
        }

        if (4 < AppSettings.getSourceCount()) {
            sourcesCategory.addPreference(source5);
            PushSource srcPref = AppSettings.getSource(4);
            source5.setTitle(srcPref.name);
            source5.setSummary(srcPref.description);
            source5.setIcon(R.drawable.ic_source_red_24dp);
            source5.setOrder(4);
            if (AppSettings.pushSources.contains(srcPref.name))
                source5.setChecked(true);
            else
                source5.setChecked(false);
        }

        if (5 < AppSettings.getSourceCount()) {
            sourcesCategory.addPreference(source6);
            PushSource srcPref = AppSettings.getSource(5);
            source6.setTitle(srcPref.name);
            source6.setSummary(srcPref.description);
            source6.setIcon(R.drawable.ic_source_red_24dp);
            source6.setOrder(5);
            if (AppSettings.pushSources.contains(srcPref.name))
                source6.setChecked(true);
            else
                source6.setChecked(false);
        }

        // Re-checks each switch by its shown title against pushSources, then clears the flag, so
        // this re-sync happens once per request.
        if (AppSettings.reloadPushSources) {

            if (AppSettings.pushSources.contains(source1.getTitle()))
                source1.setChecked(true);
            else
                source1.setChecked(false);

            if (AppSettings.pushSources.contains(source2.getTitle()))
                source2.setChecked(true);
            else
                source2.setChecked(false);

            if (AppSettings.pushSources.contains(source3.getTitle()))
                source3.setChecked(true);
            else
                source3.setChecked(false);

            if (AppSettings.pushSources.contains(source4.getTitle()))
                source4.setChecked(true);
            else
                source4.setChecked(false);

            if (AppSettings.pushSources.contains(source5.getTitle()))
                source5.setChecked(true);
            else
                source5.setChecked(false);

            if (AppSettings.pushSources.contains(source6.getTitle()))
                source6.setChecked(true);
            else
                source6.setChecked(false);

            AppSettings.reloadPushSources = false;
        }

        // Without Play Services, the source switches and both magnitude lists are disabled;
        // distance, ringtone and strong-event settings stay editable.
        boolean playServicesAvailable = checkPlayServices();

        if (!playServicesAvailable) {
            source1.setEnabled(false);
            source2.setEnabled(false);
            source3.setEnabled(false);
            source4.setEnabled(false);
            source5.setEnabled(false);
            source6.setEnabled(false);
            minMagnitude.setEnabled(false);
            farMinMagnitude.setEnabled(false);
        }

    }

    /**
     * Handles a storage permission request made by updateRingtoneSummary. When permission is
     * denied, or the grants array is empty after a cancel, an external or file ringtone stored for
     * that request's key is replaced with the default notification URI. Any other stored value is
     * kept.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {

            case audioRequestCode: {

                // The request is only sent from Android N on, so older versions have nothing to
                // handle.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                   return;
                }

                // se cancellato, gestire permesso negato
                if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {

                    // se la suoneria preimpostata è una esterna, la annullo reimpostando
                    // quella predefinita.

                    final String ringtonePath = prefs.getString("pref_push_audio", null);
                    if (ringtonePath != null) {
                        if ((ringtonePath.contains("external") || (ringtonePath.contains("file:")))) {
                            // If the listener is registered, this write reaches
                            // onSharedPreferenceChanged for the same key, which updates the
                            // ringtone title.
                            prefs.edit().putString("pref_push_audio",
                                    Settings.System.DEFAULT_NOTIFICATION_URI.toString()).apply();
                        }
                    }

                }

                break;
            }

            // Same handling as the near ringtone, applied to the far-event ringtone key.
            case farAudioRequestCode: {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    return;
                }

                // se cancellato, gestire permesso negato
                if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {

                    // se la suoneria preimpostata è una esterna, la annullo reimpostando
                    // quella predefinita.

                    final String ringtonePath = prefs.getString("pref_push_lontano_audio", null);
                    if (ringtonePath != null) {
                        if ((ringtonePath.contains("external") || (ringtonePath.contains("file:")))) {
                            prefs.edit().putString("pref_push_lontano_audio",
                                    Settings.System.DEFAULT_NOTIFICATION_URI.toString()).apply();
                        }
                    }

                }

                break;
            }

            default:
                break;

        }

    }


    /**
     * Registers the change listener; onStop removes it, so edits are only tracked while the
     * fragment is visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Keeps AppSettings and the screen in step with each saved preference. Every non-empty key is
     * appended to AppSettings.changedKeys, repeats included. The matching branch then updates the
     * title, the AppSettings value, and the enabled state or the source set.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if ((key == null) || key.isEmpty())
            return;

        // keep track of the changed preference keys
        if (AppSettings.changedKeys == null)
            AppSettings.changedKeys = new ArrayList<>();
        AppSettings.changedKeys.add(key);

        if (key.equals("pref_push_magnitudo_min")) {
            String minMagnitudeTitle = getString(R.string.pref_push_magnitudo_min_text) + ": " +
                    minMagnitude.getEntry();
            minMagnitude.setTitle(minMagnitudeTitle);
            // The list value must parse as a double, or parseDouble throws here.
            AppSettings.pushMinMagnitude = Double.parseDouble(minMagnitude.getValue());
            prefsChanged = true;
            // A new near minimum cuts the far list again and may also move the far value forward.
            updateFarMagnitudeEntries(minMagnitude.getValue());
        } else if (key.equals("pref_push_lontano_magnitudo_min")) {
            String farMinMagnitudeTitle = getString(R.string.pref_push_magnitudo_min_text) + ": " +
                    farMinMagnitude.getEntry();
            farMinMagnitude.setTitle(farMinMagnitudeTitle);
            // Changes only AppSettings.pushFarMinMagnitude and not prefsChanged, so onStop does
            // not re-register for it.
            AppSettings.pushFarMinMagnitude = Double.parseDouble(farMinMagnitude.getValue());
        } else if (key.equals("pref_push_distanzamax")) {

            String maxDistanceTitle = getString(R.string.pref_push_distanzamax_text) + ": " +
                    maxDistance.getEntry();
            maxDistance.setTitle(maxDistanceTitle);

            // The list value must parse as an int; 0 takes the branch that turns the strong-events
            // option off.
            AppSettings.pushMaxDistance = Integer.parseInt(maxDistance.getValue());

            if (AppSettings.pushMaxDistance == 0) {

                farCategory.setEnabled(false);

                // Unchecked before it is disabled, so a later non-zero distance starts with strong
                // events off and the far category disabled.
                strongEventsForce.setChecked(false);
                strongEventsForce.setEnabled(false);
            } else {

                strongEventsForce.setEnabled(true);

                if (strongEventsForce.isChecked()) {
                    farCategory.setEnabled(true);
                } else {
                    farCategory.setEnabled(false);
                }
            }
        } else if (key.equals("pref_push_forza_invio_eventi_forti")) {

            if (strongEventsForce.isChecked()) {
                farCategory.setEnabled(true);
            } else {
                farCategory.setEnabled(false);
            }
        } else if (key.equals("pref_push_audio")) {

            // Uses the real request code, so a newly chosen external or file ringtone can trigger
            // a permission prompt.
            updateRingtoneSummary(audioRingtone, "pref_push_audio", audioRequestCode);
        } else if (key.equals("pref_push_lontano_audio")) {
            updateRingtoneSummary(farAudioRingtone, "pref_push_lontano_audio", farAudioRequestCode);
        } else if (key.equals("pref_push_sorgente_1")) {

            // Reads the new state from the preferences and adds or removes the switch title in
            // pushSources; titles are the source names set in onCreate.
            if (sharedPreferences.getBoolean("pref_push_sorgente_1", false))
                AppSettings.pushSources.add((String) source1.getTitle());
            else
                AppSettings.pushSources.remove(source1.getTitle());

            prefsChanged = true;

        } else if (key.equals("pref_push_sorgente_2")) {
            if (sharedPreferences.getBoolean("pref_push_sorgente_2", false))
                AppSettings.pushSources.add((String) source2.getTitle());
            else
                AppSettings.pushSources.remove(source2.getTitle());

            prefsChanged = true;

        } else if (key.equals("pref_push_sorgente_3")) {
            if (sharedPreferences.getBoolean("pref_push_sorgente_3", false))
                AppSettings.pushSources.add((String) source3.getTitle());
            else
                AppSettings.pushSources.remove(source3.getTitle());

            prefsChanged = true;

        } else if (key.equals("pref_push_sorgente_4")) {
            if (sharedPreferences.getBoolean("pref_push_sorgente_4", false))
                AppSettings.pushSources.add((String) source4.getTitle());
            else
                AppSettings.pushSources.remove(source4.getTitle());
            prefsChanged = true;

        } else if (key.equals("pref_push_sorgente_5")) {
            if (sharedPreferences.getBoolean("pref_push_sorgente_5", false))
                AppSettings.pushSources.add((String) source5.getTitle());
            else
                AppSettings.pushSources.remove(source5.getTitle());
            prefsChanged = true;

        } else if (key.equals("pref_push_sorgente_6")) {
            if (sharedPreferences.getBoolean("pref_push_sorgente_6", false))
                AppSettings.pushSources.add((String) source6.getTitle());
            else
                AppSettings.pushSources.remove(source6.getTitle());

            prefsChanged = true;
        }

    }

    /**
     * Stops listening, then re-registers only if prefsChanged is set and either the sources are
     * non-empty and the integer part of the near minimum changed, or the source set differs from
     * the snapshot. Example: 4.5 to 4.9 gives 4 and 4, no change; 4.5 to 5.0 gives 4 and 5, so it
     * re-registers.
     */
    @Override
    public void onStop() {

        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        if (prefsChanged) {

            // The two containsAll checks together test set equality, so reordering never counts as
            // a change, but adding or removing a source does.
            if ((!AppSettings.pushSources.isEmpty() &&
                    ((int) savedMinMagnitude != (int) AppSettings.pushMinMagnitude)) ||
                    !initialSources.containsAll(AppSettings.pushSources) ||
                    !AppSettings.pushSources.containsAll(initialSources)) {

                PushRegistration.register(getActivity(), false,
                        AppSettings.pushMinMagnitude, AppSettings.pushSources, prefs);

                // Saves the registered source set under its own key next to the per-switch
                // booleans.
                prefs.edit().putStringSet("pref_push_lista_sorgenti", AppSettings.pushSources).apply();
                // Refreshed snapshots make the next onStop compare against what was just
                // registered.
                savedMinMagnitude = AppSettings.pushMinMagnitude;
                initialSources = new HashSet<>(AppSettings.pushSources);
            }

        }
        // The superclass onStop is called last, after the listener is removed and any registration
        // has started.
        super.onStop();

    }

}
