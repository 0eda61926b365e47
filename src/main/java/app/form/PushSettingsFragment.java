/*
 * Builds the push-notification settings screen from an XML preference resource, keeps list titles
 * showing their current choice, and copies edits into static AppSettings fields. onCreate wires
 * the preferences, fills up to six source checkboxes from AppSettings, and enables or disables
 * groups based on location, distance and Play Services state; onActivityCreated then shows or
 * hides a stored status line. Between onResume and onStop the fragment listens for shared
 * preference changes, and only magnitude and source edits set the changed flag. onStop compares
 * those values with the ones last registered and, when they differ, registers again through
 * PushRegistration and stores the source set. Ringtone titles may request storage permission, and
 * a denial resets that tone to the default notification sound.
 */
package app.form;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.R;
import app.push.PushRegistration;
import app.model.PushSource;
import app.util.AppLog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

public class PushSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Default shared preferences of the hosting activity, assigned in onCreate; the other methods
     * read it without a null check, so they depend on onCreate having run first.
     */
    private SharedPreferences prefs = null;

    private PreferenceCategory sourceGroup = null;
    private ListPreference magnitudeMin = null;
    private RingtonePreference audioRingtone = null;
    private ListPreference distanceMax = null;
    private CheckBoxPreference strongEventsAlert = null;
    private PreferenceCategory farGroup = null;
    private ListPreference farMagnitudeMin = null;
    private RingtonePreference farAudioRingtone = null;
    private CheckBoxPreference source1 = null, source2 = null, source3 = null, source4 = null, source5 = null, source6 = null;

    /**
     * Set only by minimum-magnitude and source edits in onSharedPreferenceChanged; distance,
     * far-magnitude and ringtone edits leave it alone, so by themselves they never make onStop
     * register.
     */
    private boolean changed = false;
    /**
     * Captured when the fragment is constructed, before any change on this screen, and again after
     * each registration, so onStop can compare against the values last registered.
     */
    private double initialMagnitude = AppSettings.pushMinMagnitude;
    private Set<String> initialSources = new HashSet<>(AppSettings.pushSources);
    /**
     * Serves as the permission request code for the near ringtone, which
     * onRequestPermissionsResult matches, and as source index 1 in onCreate; levelTwo does the
     * same for the far ringtone and index 2. Because both are final with constant initializers,
     * they can be used as case labels.
     */
    private final int levelOne = 1;
    private final int levelTwo = 2;

    public PushSettingsFragment() {
    }


    /**
     * Returns true only when Play Services reports SUCCESS. For any other result it shows the
     * library's resolution dialog (request code 9000) if the error is user-resolvable, or
     * otherwise logs and toasts that push is unsupported, and returns false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability mAvailabilityChecker = GoogleApiAvailability.getInstance();
        int resultCode = mAvailabilityChecker.isGooglePlayServicesAvailable(getActivity());

        if (resultCode != ConnectionResult.SUCCESS) {
            if (mAvailabilityChecker.isUserResolvableError(resultCode)) {
                Dialog dialog = mAvailabilityChecker.getErrorDialog(getActivity(), resultCode, 9000);
                dialog.show();
            } else {
                AppLog.info("TerremotoMainActivity", "Questo dispositivo non supporta il push.");
                Toast.makeText(getActivity(), getString(R.string.push_unsupported_answer), Toast.LENGTH_LONG).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Limits the far-magnitude list to values above the given near minimum. Example: values
     * {"2","3","4"} with value "2" give firstKept 1 and a far list {"3","4"}. With no match,
     * firstKept stays 0 and the full list is kept.
     */
    private void updateFarMagnitudeEntries(String value) {
        // The first array becomes the visible labels (setEntries) and the second the stored values
        // (setEntryValues), so both must have the same length and order for the index match below
        // to pair them.
        final String[] entries = getResources().getStringArray(R.array.push_maxmagnitudo_val);
        final String[] entryValues = getResources().getStringArray(R.array.push_maxmagnitudo);
        int firstKept = 0;
        for (int i = 0; i < entryValues.length; i++) {
            if (entryValues[i].equals(value)) {
                firstKept = i;
                firstKept++;
                break;
            }
        }
        final String[] f_entries = Arrays.copyOfRange(entries, firstKept, entries.length);
        final String[] f_values = Arrays.copyOfRange(entryValues, firstKept, entryValues.length);
        // Compares the current far value with the new lowest value as strings, by character.
        // Example: far value "2" against "3" gives a negative result, so the far value becomes
        // "3"; an equal value is set again unchanged.
        if (farMagnitudeMin.getValue().compareTo(f_values[0]) <= 0)
            farMagnitudeMin.setValue(f_values[0]);
        // Because the value is adjusted before the lists are narrowed, getEntry below can resolve
        // the label from the new arrays.
        farMagnitudeMin.setEntries(f_entries);
        farMagnitudeMin.setEntryValues(f_values);
        farMagnitudeMin.setTitle(getString(R.string.push_magnitude_title) + ": " + farMagnitudeMin.getEntry());
    }

    /**
     * Sets the preference title from the ringtone URI stored under key, adding the tone's name
     * when it can be resolved. levelPermissions is the request code for a storage-permission
     * request; a negative value, as passed from onCreate, never asks.
     */
    @SuppressLint("NewApi")
    private void updateRingtoneTitle(RingtonePreference selectedAudioRingtone, String key, int levelPermissions) {
        if (selectedAudioRingtone == null)
            return;

        // An absent key means no tone has been chosen yet, whereas an empty string means the user
        // chose silence; the two cases are handled differently below.
        String ringtonePathT1 = prefs.getString(key, null);

        if (ringtonePathT1 == null) {
            // Stores the default notification URI and reads it back; apply updates the in-memory
            // preferences immediately, so the read returns the new value. When this runs from
            // onCreate, the listener is not yet registered, so the write does not re-enter
            // onSharedPreferenceChanged.
            prefs.edit().putString(key, android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString()).apply();
            ringtonePathT1 = prefs.getString(key, null);
        }

        Uri ringtoneUriT1 = null;


        if (ringtonePathT1 != null) {
            // An empty path shows the silent label and returns before any URI parsing or ringtone
            // lookup.
            if (ringtonePathT1.isEmpty()) {
                selectedAudioRingtone.setTitle(getString(R.string.push_audio_ringtone_title) + ": " + getString(R.string.push_audio_silent_title));
                return;
            } else {
                ringtoneUriT1 = Uri.parse(ringtonePathT1);
                // Asks for READ_EXTERNAL_STORAGE only when a request code is given, the path
                // refers to external or file storage, the SDK is N or later, and the permission is
                // not yet granted. The title is still looked up below while the request is
                // pending.
                if (levelPermissions >= 0 && ringtoneUriT1 != null)
                    if (ringtonePathT1.contains("external") || ringtonePathT1.contains("file:"))
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            if (ContextCompat.checkSelfPermission(getActivity(), READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                                this.requestPermissions(new String[]{READ_EXTERNAL_STORAGE}, levelPermissions);
            }
        } else
            ringtoneUriT1 = Settings.System.DEFAULT_NOTIFICATION_URI;

        Activity activity = getActivity();

        String ringtoneTitle = null;

        // Ringtone lookup and getTitle run inside a try; any exception is sent to Crashlytics and
        // leaves ringtoneTitle null, which falls back to the bare label.
        if (ringtoneUriT1 != null && activity != null) {
            try {
                Ringtone ringtone = RingtoneManager.getRingtone(activity, ringtoneUriT1);
                if (ringtone != null)
                    ringtoneTitle = ringtone.getTitle(activity);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        if (ringtoneTitle != null)
            selectedAudioRingtone.setTitle(getString(R.string.push_audio_ringtone_title) + ": " + ringtoneTitle);
        else
            selectedAudioRingtone.setTitle(getString(R.string.push_audio_ringtone_title));
    }

    /**
     * Runs after onCreate, so prefs is set. If a push status description has been stored, it is
     * shown in the activity's status view; otherwise the whole status layout is hidden. Both views
     * are looked up in the activity and skipped when absent.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (prefs.contains("pref_push_stato_descrizione")) {
            android.widget.TextView view = (android.widget.TextView) getActivity().findViewById(R.id.pushStatusDescription);
            String text;
            text = prefs.getString("pref_push_stato_descrizione", getString(R.string.push_starting_service_status));
            if (text != null && view != null)
                view.setText(text);
        } else {
            android.widget.LinearLayout layout = (android.widget.LinearLayout) getActivity().findViewById(R.id.statusPushLayout);
            if (layout != null)
                layout.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the preference XML, caches each preference, and sets list titles to "label: current
     * entry". It then applies enablement rules and builds the source checkboxes. The change
     * listener is attached only in onResume, so nothing done here reaches
     * onSharedPreferenceChanged.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.push_preferences);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        magnitudeMin = (ListPreference) findPreference("pref_push_magnitudo_min");
        // getEntry returns the label matching the stored value, so the title shows the current
        // choice, such as "Magnitude: 3".
        magnitudeMin.setTitle(getString(R.string.push_magnitude_title) + ": " + magnitudeMin.getEntry());

        distanceMax = (ListPreference) findPreference("pref_push_distanzamax");
        // Units setting "2" swaps only the visible distance labels; the stored values, which
        // onSharedPreferenceChanged parses as integers, are unchanged.
        if (AppSettings.units.equals("2"))
            distanceMax.setEntries(R.array.push_distanzamax_val);

        distanceMax.setTitle(getString(R.string.push_distance_title) + ": " + distanceMax.getEntry());

        audioRingtone = (RingtonePreference) findPreference("pref_push_audio");
        if (audioRingtone != null)
            updateRingtoneTitle(audioRingtone, "pref_push_audio", -1);

        strongEventsAlert = (CheckBoxPreference) findPreference("pref_push_forza_invio_eventi_forti");
        farGroup = (PreferenceCategory) findPreference("pref_push_categoria_lontano");
        farMagnitudeMin = (ListPreference) findPreference("pref_push_lontano_magnitudo_min");
        // Must come after farMagnitudeMin is assigned, because updateFarMagnitudeEntries writes to
        // it.
        updateFarMagnitudeEntries(magnitudeMin.getValue());
        farAudioRingtone = (RingtonePreference) findPreference("pref_push_lontano_audio");
        if (farAudioRingtone != null)
            updateRingtoneTitle(farAudioRingtone, "pref_push_lontano_audio", -1);

        // Without location, distance, the strong-event alert and the far group are all disabled. A
        // maximum distance of 0 disables the strong-event alert and the far group. Otherwise the
        // far group follows the strong-event checkbox, the same rule onSharedPreferenceChanged
        // applies when these keys change.
        if (!AppSettings.locationEnabled) {
            distanceMax.setEnabled(false);
            strongEventsAlert.setEnabled(false);
            farGroup.setEnabled(false);
        } else if (AppSettings.pushMaxDistance == 0) {
            strongEventsAlert.setEnabled(false);
            farGroup.setEnabled(false);
        } else {
            strongEventsAlert.setEnabled(true);
            if (strongEventsAlert.isChecked())
                farGroup.setEnabled(true);
            else
                farGroup.setEnabled(false);
        }

        sourceGroup = (PreferenceCategory) findPreference("pref_push_gruppo_fonti");

        // All six checkboxes are always created. Only those with an index below
        // getSourceCount() are added to the group.
        source1 = new CheckBoxPreference(getActivity());
        source2 = new CheckBoxPreference(getActivity());
        source3 = new CheckBoxPreference(getActivity());
        source4 = new CheckBoxPreference(getActivity());
        source5 = new CheckBoxPreference(getActivity());
        source6 = new CheckBoxPreference(getActivity());

        // Each key maps to a boolean in shared preferences; onSharedPreferenceChanged uses these
        // keys to tell which source was toggled.
        source1.setKey("pref_push_sorgente_1");
        source2.setKey("pref_push_sorgente_2");
        source3.setKey("pref_push_sorgente_3");
        source4.setKey("pref_push_sorgente_4");
        source5.setKey("pref_push_sorgente_5");
        source6.setKey("pref_push_sorgente_6");

        // Each source block adds its checkbox, titles it with the source name, and checks it when
        // AppSettings.pushSources contains that name. The title must stay equal to the name,
        // because toggling adds or removes the title text in pushSources.
        if (AppSettings.getSourceCount() > 0) {
            sourceGroup.addPreference(source1);
            PushSource pushSource = AppSettings.getSource(0);
            source1.setTitle(pushSource.name);
            source1.setSummary(pushSource.description);
            source1.setIcon(R.drawable.ic_push_subcategory);
            source1.setOrder(0);
            if (AppSettings.pushSources.contains(pushSource.name))
                source1.setChecked(true);
            else
                source1.setChecked(false);
        }

        // levelOne acts here as source index 1; the next block uses levelTwo as index 2.
        if (levelOne < AppSettings.getSourceCount()) {
            sourceGroup.addPreference(source2);
            PushSource pushSource = AppSettings.getSource(1);
            source2.setTitle(pushSource.name);
            source2.setSummary(pushSource.description);
            source2.setIcon(R.drawable.ic_push_subcategory);
            source2.setOrder(1);
            if (AppSettings.pushSources.contains(pushSource.name))
                source2.setChecked(true);
            else
                source2.setChecked(false);
        }

        if (levelTwo < AppSettings.getSourceCount()) {
            sourceGroup.addPreference(source3);
            PushSource pushSource = AppSettings.getSource(2);
            source3.setTitle(pushSource.name);
            source3.setSummary(pushSource.description);
            source3.setIcon(R.drawable.ic_push_subcategory);
            source3.setOrder(2);
            if (AppSettings.pushSources.contains(pushSource.name))
                source3.setChecked(true);
            else
                source3.setChecked(false);
        }

        if (3 < AppSettings.getSourceCount()) {
            sourceGroup.addPreference(source4);
            PushSource pushSource = AppSettings.getSource(3);
            source4.setTitle(pushSource.name);
            source4.setSummary(pushSource.description);
            source4.setIcon(R.drawable.ic_push_subcategory);
            source4.setOrder(3);
            if (AppSettings.pushSources.contains(pushSource.name))
                source4.setChecked(true);
            else
                source4.setChecked(false);
        }
        if (4 < AppSettings.getSourceCount()) {
            sourceGroup.addPreference(source5);
            PushSource pushSource = AppSettings.getSource(4);
            source5.setTitle(pushSource.name);
            source5.setSummary(pushSource.description);
            source5.setIcon(R.drawable.ic_push_subcategory);
            source5.setOrder(4);
            if (AppSettings.pushSources.contains(pushSource.name))
                source5.setChecked(true);
            else
                source5.setChecked(false);
        }
        if (5 < AppSettings.getSourceCount()) {
            sourceGroup.addPreference(source6);
            PushSource pushSource = AppSettings.getSource(5);
            source6.setTitle(pushSource.name);
            source6.setSummary(pushSource.description);
            source6.setIcon(R.drawable.ic_push_subcategory);
            source6.setOrder(5);
            if (AppSettings.pushSources.contains(pushSource.name))
                source6.setChecked(true);
            else
                source6.setChecked(false);
        }

        /*
         * Re-sync the checkboxes with the stored source set when requested.
         */
        if (AppSettings.reloadPushSources) {
            // Each checkbox is re-checked by looking up its title string in pushSources, the same
            // test as above but keyed on the displayed title.
            if (AppSettings.pushSources.contains(String.valueOf(source1.getTitle())))
                source1.setChecked(true);
            else
                source1.setChecked(false);
            if (AppSettings.pushSources.contains(String.valueOf(source2.getTitle())))
                source2.setChecked(true);
            else
                source2.setChecked(false);
            if (AppSettings.pushSources.contains(String.valueOf(source3.getTitle())))
                source3.setChecked(true);
            else
                source3.setChecked(false);
            if (AppSettings.pushSources.contains(String.valueOf(source4.getTitle())))
                source4.setChecked(true);
            else
                source4.setChecked(false);
            if (AppSettings.pushSources.contains(String.valueOf(source5.getTitle())))
                source5.setChecked(true);
            else
                source5.setChecked(false);
            if (AppSettings.pushSources.contains(String.valueOf(source6.getTitle())))
                source6.setChecked(true);
            else
                source6.setChecked(false);
            // Cleared so that the re-sync happens once per request rather than on every creation
            // of the screen.
            AppSettings.reloadPushSources = false;
        }

        // Without Play Services, every source checkbox and both magnitude lists are disabled,
        // including checkboxes never added to the group. Distance, strong-event alert and
        // ringtones remain editable.
        if (!checkPlayServices()) {
            source1.setEnabled(false);
            source2.setEnabled(false);
            source3.setEnabled(false);
            source4.setEnabled(false);
            source5.setEnabled(false);
            source6.setEnabled(false);
            magnitudeMin.setEnabled(false);
            farMagnitudeMin.setEnabled(false);
        }
    }

    /**
     * Handles storage-permission replies for the two ringtone requests. On a denial or an empty
     * result (SDK N or later), an external or file tone stored under the matching key is replaced
     * by the default notification URI. If the listener is registered at that point, this write
     * runs updateRingtoneTitle again through onSharedPreferenceChanged.
     */
    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case levelOne: {
                // Requests are only made on N or later, so on older versions the reply changes
                // nothing.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                    return;
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    String ringtonePathT1 = prefs.getString("pref_push_audio", null);
                    if (ringtonePathT1 != null)
                        if (ringtonePathT1.contains("external") || ringtonePathT1.contains("file:"))
                            prefs.edit().putString("pref_push_audio", android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString()).apply();
                }
            }
            // Ends the near-ringtone case; without it, the denial handling would fall through into
            // the far-ringtone case.
            break;
            case levelTwo: {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                    return;
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    String ringtonePathT1 = prefs.getString("pref_push_lontano_audio", null);
                    if (ringtonePathT1 != null)
                        if (ringtonePathT1.contains("external") || ringtonePathT1.contains("file:"))
                            prefs.edit().putString("pref_push_lontano_audio", android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString()).apply();
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Paired with the unregistration at the start of onStop, so preference edits are processed
     * only while the screen is between these two calls.
     */
    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Handles every preference change while the screen is active: records the key, refreshes the
     * title of the affected list, copies the parsed value into AppSettings, and re-applies
     * enablement rules. Source keys add or remove the checkbox title in pushSources.
     */
    @SuppressLint("NewApi")
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key == null || key.isEmpty())
            return;

        // changedKeys is created lazily and only appended to, so a key edited twice appears twice.
        if (AppSettings.changedKeys == null)
            AppSettings.changedKeys = new ArrayList<>();
        AppSettings.changedKeys.add(key);

        if (key.equals("pref_push_magnitudo_min")) {
            magnitudeMin.setTitle(getString(R.string.push_magnitude_title) + ": " + magnitudeMin.getEntry());
            // The stored list value is parsed as a double, so every value in the magnitude array
            // must be numeric.
            AppSettings.pushMinMagnitude = Double.parseDouble(magnitudeMin.getValue());
            changed = true;
            // ListPreference.setValue persists the value, so when the far minimum is raised here,
            // this method runs again under the far-magnitude key and updates pushFarMinMagnitude
            // and its title.
            updateFarMagnitudeEntries(magnitudeMin.getValue());
        } else if (key.equals("pref_push_lontano_magnitudo_min")) {
            farMagnitudeMin.setTitle(getString(R.string.push_magnitude_title) + ": " + farMagnitudeMin.getEntry());
            AppSettings.pushFarMinMagnitude = Double.parseDouble(farMagnitudeMin.getValue());
        } else if (key.equals("pref_push_distanzamax")) {
            distanceMax.setTitle(getString(R.string.push_distance_title) + ": " + distanceMax.getEntry());
            // A distance of 0 disables the far group and unchecks the strong-event alert.
            // Unchecking persists, so this method runs again under that key before the alert
            // itself is disabled.
            AppSettings.pushMaxDistance = Integer.parseInt(distanceMax.getValue());
            if (AppSettings.pushMaxDistance == 0) {
                farGroup.setEnabled(false);
                strongEventsAlert.setChecked(false);
                strongEventsAlert.setEnabled(false);
            } else {
                strongEventsAlert.setEnabled(true);
                if (strongEventsAlert.isChecked())
                    farGroup.setEnabled(true);
                else
                    farGroup.setEnabled(false);
            }
        } else if (key.equals("pref_push_forza_invio_eventi_forti")) {
            // The far group is enabled exactly when the strong-event alert is checked.
            if (strongEventsAlert.isChecked())
                farGroup.setEnabled(true);
            else
                farGroup.setEnabled(false);
        } else if (key.equals("pref_push_audio")) {
            // Passing levelOne means a storage permission may be requested for this tone; the
            // reply comes back to onRequestPermissionsResult under the same code.
            updateRingtoneTitle(audioRingtone, "pref_push_audio", levelOne);
        }else if (key.equals("pref_push_lontano_audio")) {
            updateRingtoneTitle(farAudioRingtone, "pref_push_lontano_audio", levelTwo);
        } else if (key.equals("pref_push_sorgente_1")) {
            // Reads the new boolean from the preferences, not from the checkbox, then adds or
            // removes the checkbox title. Example: checking the second source adds the name of
            // AppSettings.getSource(1).
            if (sharedPreferences.getBoolean("pref_push_sorgente_1", false))
                AppSettings.pushSources.add(source1.getTitle().toString());
            else
                AppSettings.pushSources.remove(source1.getTitle().toString());
            changed = true;
        } else if (key.equals("pref_push_sorgente_2")) {
            if (sharedPreferences.getBoolean("pref_push_sorgente_2", false))
                AppSettings.pushSources.add(source2.getTitle().toString());
            else
                AppSettings.pushSources.remove(source2.getTitle().toString());
            changed = true;
        } else if (key.equals("pref_push_sorgente_3")) {
            if (sharedPreferences.getBoolean("pref_push_sorgente_3", false))
                AppSettings.pushSources.add(source3.getTitle().toString());
            else
                AppSettings.pushSources.remove(source3.getTitle().toString());
            changed = true;
        } else if (key.equals("pref_push_sorgente_4")) {
            if (sharedPreferences.getBoolean("pref_push_sorgente_4", false))
                AppSettings.pushSources.add(source4.getTitle().toString());
            else
                AppSettings.pushSources.remove(source4.getTitle().toString());
            changed = true;
        } else if (key.equals("pref_push_sorgente_5")) {
            if (sharedPreferences.getBoolean("pref_push_sorgente_5", false))
                AppSettings.pushSources.add(source5.getTitle().toString());
            else
                AppSettings.pushSources.remove(source5.getTitle().toString());
            changed = true;
        } else if (key.equals("pref_push_sorgente_6")) {
            if (sharedPreferences.getBoolean("pref_push_sorgente_6", false))
                AppSettings.pushSources.add(source6.getTitle().toString());
            else
                AppSettings.pushSources.remove(source6.getTitle().toString());
            changed = true;
        }
    }

    /**
     * Stops listening, then registers again only when something relevant changed since the last
     * registration. After a registration, the stored source set and both baselines are updated.
     */
    @SuppressLint("NewApi")
    @Override
    public void onStop() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        // && binds tighter than ||, so with changed true this registers when the source set is
        // non-empty and the integer part of the magnitude differs, or when the source sets differ
        // in either direction. Example: 3.5 to 3.9 casts to 3 and 3 and does not count, while 3.5
        // to 4.0 casts to 3 and 4 and does.
        if (changed && (!AppSettings.pushSources.isEmpty() && (int) initialMagnitude != (int) AppSettings.pushMinMagnitude || !initialSources.containsAll(AppSettings.pushSources) || !AppSettings.pushSources.containsAll(initialSources))) {
            PushRegistration.register(getActivity(), false, AppSettings.pushMinMagnitude, AppSettings.pushSources, prefs);
            // Writes the source set under its own key, separate from the per-checkbox booleans.
            prefs.edit().putStringSet("pref_push_lista_sorgenti", AppSettings.pushSources).apply();
            // Moves the baselines to the values just registered, so the next onStop compares
            // against this registration.
            initialMagnitude = AppSettings.pushMinMagnitude;
            initialSources = new HashSet<>(AppSettings.pushSources);
        }

        super.onStop();
    }
}
