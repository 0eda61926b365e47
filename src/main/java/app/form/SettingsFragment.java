/*
 * Shows the app's settings screen from an XML resource, writes each preference's current value
 * into its title, and copies every change into static fields of AppSettings, reporting many of
 * them as analytics user properties. onCreatePreferences looks up the preferences, caches the
 * active location and wires click listeners that open other screens. onStart refreshes the zone
 * list and the manual location and then registers this fragment as a shared-preference listener;
 * onStop unregisters it, so changes are handled only while the fragment is started.
 * onSharedPreferenceChanged records each changed key in AppSettings.changedKeys and then
 * dispatches on the key. The device and manual position switches are kept so that one is on, and
 * turning one on copies its cached location into AppSettings.deviceLocation and into the stored
 * coordinate strings.
 */
package app.form;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import it.mic.terremoto.R;
import it.mic.terremoto.impostazioni.ImpostaPosizioneActivity;
import it.mic.terremoto.impostazioni.ImpostazioniFaglieActivity;
import it.mic.terremoto.impostazioni.ImpostazioniPushActivity;
import it.mic.terremoto.impostazioni.stati.ListaStatiActivity;

import app.model.FilterSettings;

import java.util.ArrayList;

//IMPLEMENTAZIONE EVENTILISTENER PER AGGIORNARE DESCRIZIONI
	public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Google analytics.
	 */
	private FirebaseAnalytics analytics;

	/**
	 * PREFERENZE.
	 */
	private ListPreference mapTypePref = null;
	/**
	 * Assigned by key in onCreatePreferences and used later without null checks, so each key must
	 * exist in the XML resource or the first setTitle or getValue throws.
	 */
	private SeekBarPreference maxEventsPref = null;
	private ListPreference distanceUnitPref = null;
	private ListPreference magnitudePref = null;
	private ListPreference daysPref = null;
	private ListPreference zonePref = null;
	private ListPreference sourcePref = null;
	private SwitchPreferenceCompat locationPref = null;
	private SwitchPreferenceCompat devicePositionPref = null;
	private SwitchPreferenceCompat manualPositionPref = null;
	private ListPreference distancePref = null;
	/**
	 * Default shared preferences, read in onStart for the zone and the manual coordinates and
	 * written when a position switch turns on.
	 */
	SharedPreferences prefs = null;

	/**
	 * Oggetto location da dispositivo per utilizzarlo sel swith è ancora attivo
	 */
	private Location deviceLocation = null;

	/**
	 * Oggetto location da manuale per utilizzarlo sel swith è ancora attivo
	 */
	private Location manualLocation = null;

	/**
	 * Aggiorna descrizione luogo distanza.
	 */
	private void aggiornaDescrizioneLuogoDistanza() {

		// aggiorna distanza della voce "distanza" (indice 2) nella lista zone
		FilterSettings filtroCorrente = AppSettings.zoneList.get(2);
		// A null entry is only reported to Crashlytics. Entry 2 is rewritten only when its
		// distance is positive, e.g. distance 100 and unit "km" give the name "< 100 km".
		if ( filtroCorrente != null) {
			if( filtroCorrente.distance > 0) {
				filtroCorrente.name = "< " + AppSettings.distance + " " + AppSettings.distanceUnit;
				filtroCorrente.distance = AppSettings.distance;
			}
		} else {
			//test per evitare anomalo crash
			FirebaseCrashlytics.getInstance().recordException(new Exception("ImpostazioniFragment.aggiornaDescrizioneLuogoDistanza(): Conf.s_listaZoneStati.get(Conf.LUOGO_SPINNER_DISTANZA_INDICE) ha ritornato NULL"));
		}

		// aggiorna descrizione
		aggiornaDescrizioneZonaLuogo();
		// Called after both distance and unit changes, so the unit property is reported in either
		// case.
		analytics.setUserProperty("init_unita_misura", "" + AppSettings.distanceUnit);
	}

	/**
	 * Aggiorna descrizione zone.
	 */
	private void aggiornaDescrizioneZonaLuogo() {
		// aggiorna descrizione lista preference con zona luogo
		if( AppSettings.zoneList.size() > 0 ) {
			// The arrays are one shorter than the list, so the last zone is not offered: a list of
			// 5 gives entries 0 to 3 with values "0" to "3", which the change handler parses back
			// into AppSettings.selectedZone.
			final String zone[] = new String[AppSettings.zoneList.size()-1];
			final String indici[] = new String[AppSettings.zoneList.size()-1];
			for ( int i = 0; i < AppSettings.zoneList.size()-1; i++ ) {
				zone[i] = AppSettings.zoneList.get(i).name;
				//indice array
				indici[i] = i+"";
			}

			zonePref.setEntries(zone);
			zonePref.setEntryValues(indici);

		} else {
			FirebaseCrashlytics.getInstance().recordException(new Exception("ImpostazioniFragment.onCreate: Conf.s_listaZoneStati VUOTO"));
		}

		// getEntry is the label matching the stored value; if the value has no matching entry it
		// is null and the title ends in "null".
		zonePref.setTitle(getResources().getString(R.string.impostazioni_zona_titolo) + ": " + zonePref.getEntry());
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

		// Must run before any findPreference call, which returns null until the hierarchy is
		// loaded.
		addPreferencesFromResource(R.xml.impostazioni);

		// inizializza google analytics
		analytics = FirebaseAnalytics.getInstance(getActivity());

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		mapTypePref = findPreference("pref_tipo_mappa");
		// Each title is built as the resource label plus ": " plus the shown entry, and the change
		// handler rebuilds it the same way.
		mapTypePref.setTitle(getResources().getString(R.string.impostazioni_tipomappa) + ": " + mapTypePref.getEntry());

		final Preference preferenzeFaglie = findPreference("pref_faglie_preferencescreen");
		// This is the only preference looked up with a null check.
		if (preferenzeFaglie != null) {
			preferenzeFaglie.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getActivity(), ImpostazioniFaglieActivity.class);
					startActivity(intent);
					return true;
				}

			});
		}

		maxEventsPref = findPreference("pref_n_max_eventi");
		maxEventsPref.setTitle(getResources().getString(R.string.impostazioni_maxeventi) + ": " + maxEventsPref.getValue());
		distancePref = findPreference("pref_luogo_distanza");
		// The raw value is shown instead of the entry label, so the title shows the bare number.
		distancePref.setTitle(getResources().getString(R.string.impostazioni_distanza_titolo) + ": " + distancePref.getValue());
		distanceUnitPref = findPreference("pref_unita_misura_distanza");
		distanceUnitPref.setTitle(getResources().getString(R.string.impostazioni_sistema_misura_titolo) + ": " + distanceUnitPref.getEntry());
		magnitudePref = findPreference("pref_magnitudo_min");
		magnitudePref.setTitle(getResources().getString(R.string.impostazioni_magnitudo_min_titolo) + ": " + magnitudePref.getEntry());
		daysPref = findPreference("pref_giorni");
		daysPref.setTitle(getResources().getString(R.string.impostazioni_giorni_titolo) + ": " + daysPref.getEntry());
		// zonePref must be set before the next call, which dereferences it.
		zonePref = findPreference("pref_zonaluogo");

		aggiornaDescrizioneZonaLuogo();

		sourcePref = findPreference("pref_sorgente");
		sourcePref.setTitle(getResources().getString(R.string.impostazioni_fonte_titolo) + ": " + sourcePref.getEntry());

		locationPref = findPreference("pref_posizione");
		devicePositionPref = findPreference("pref_posizione_dispositivo");
		manualPositionPref = findPreference("pref_posizione_manuale");

		// imposta posizione da dispositivo o manuale
		if (devicePositionPref.isChecked()) {
			// If both switches are checked, the device one wins. The change listener is not yet
			// registered, so this write does not reach onSharedPreferenceChanged.
			manualPositionPref.setChecked(false);
			deviceLocation = AppSettings.deviceLocation;
			manualLocation = null;
		} else if (manualPositionPref.isChecked()) {
			deviceLocation = null;
			// Caches the location currently in use as the manual one. If neither switch is
			// checked, both caches stay null.
			manualLocation = AppSettings.deviceLocation;
		}



		final Preference preferenzePush = findPreference("pref_push_preferencescreen");
		preferenzePush.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), ImpostazioniPushActivity.class);
				startActivity(intent);
				return true;
			}

		});

		final Preference preferenzePosizioneManuale = findPreference("pref_posizione_manuale_imposta");
		preferenzePosizioneManuale.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// read again in onStart, once the position screen has saved it
				manualLocation = null;
				Intent intent = new Intent(getActivity(), ImpostaPosizioneActivity.class);
				startActivity(intent);
				return true;
			}

		});

		// Opens the country list; onStart rebuilds the zone entries when this screen comes back.
		final Preference preferenzeAggiungiStato = findPreference("pref_aggiungi_stato");
		preferenzeAggiungiStato.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), ListaStatiActivity.class);
				startActivity(intent);
				return true;
			}

		});
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// Empty or null keys are ignored and not added to changedKeys.
		if ( key == null || key.isEmpty())
			return;

		// The list is created lazily and only appended to here, so repeated changes add duplicate
		// keys.
		if(AppSettings.changedKeys == null)
			AppSettings.changedKeys = new ArrayList<String>();
		AppSettings.changedKeys.add(key);

		if (key.equals("pref_tipo_mappa")) {
			mapTypePref.setTitle(getResources().getString(R.string.impostazioni_tipomappa) + ": " + mapTypePref.getEntry());

			// The list values must be numeric strings, or parseInt throws NumberFormatException.
			AppSettings.mapType = Integer.parseInt(mapTypePref.getValue());

		} else if (key.equals("pref_mappa_clustering")) {
			// Clustering defaults to false when missing, while the other switches below default to
			// true.
			AppSettings.mapClustering = sharedPreferences.getBoolean(key, false);

		} else if (key.equals("pref_n_max_eventi")) {
			int maxEvents = maxEventsPref.getValue();
			maxEventsPref.setTitle(getResources().getString(R.string.impostazioni_maxeventi) + ": " + maxEvents);
			AppSettings.maxEvents = maxEvents;
			analytics.setUserProperty("init_eventi_max", "" + AppSettings.maxEvents);
		} else if (key.equals("pref_immagini")) {
			AppSettings.showImages = sharedPreferences.getBoolean(key, true);
		} else if (key.equals("pref_bandiere")) {
			AppSettings.showFlags = sharedPreferences.getBoolean(key, true);
		} else if (key.equals("pref_profondita_colorata")) {
			AppSettings.colorsEnabled = sharedPreferences.getBoolean(key, true);
		} else if (key.equals("pref_unita_misura_distanza")) {
			distanceUnitPref.setTitle(getResources().getString(R.string.impostazioni_sistema_misura_titolo) + ": " + distanceUnitPref.getEntry());
			// The localized km label is passed along with the selected value.
			AppSettings.setDistanceUnit(distanceUnitPref.getValue(), getString(R.string.impostazioni_misura_km));
			aggiornaDescrizioneLuogoDistanza();
			analytics.setUserProperty("init_unita_misura", "" + AppSettings.distanceUnit);
		} else if (key.equals("pref_dataora_formato_locale")) {

			AppSettings.useLocalTime = sharedPreferences.getBoolean(key, true);
			analytics.setUserProperty("init_dataora_locale", "" + AppSettings.useLocalTime);




		} else if (key.equals("pref_luogo_distanza")) {
			// E.g. value "50" sets the title to ": 50", sets AppSettings.distance to 50 and
			// renames zone entry 2 to "< 50 " plus the unit.
			int distance = Integer.parseInt(distancePref.getValue());
			distancePref.setTitle(getResources().getString(R.string.impostazioni_distanza_titolo) + ": " + distance);
			// This is assigned before the refresh, because aggiornaDescrizioneLuogoDistanza reads
			// AppSettings.distance.
			AppSettings.distance = distance;
			// riaggiorna descrizione luogo distanza se tipo altro deve aggiornare valore, della distanza
			aggiornaDescrizioneLuogoDistanza();

			analytics.setUserProperty("init_luogo_distanza", "" + AppSettings.distance);

		} else if (key.equals("pref_magnitudo_min")) {
			magnitudePref.setTitle(getResources().getString(R.string.impostazioni_magnitudo_min_titolo) + ": " + magnitudePref.getEntry());

			// The value is kept as the raw string from the list, not parsed.
			AppSettings.minMagnitude = magnitudePref.getValue();

			analytics.setUserProperty("init_magnitudo_min", "" + AppSettings.minMagnitude);
		} else if (key.equals("pref_giorni")) {
			daysPref.setTitle(getResources().getString(R.string.impostazioni_giorni_titolo) + ": " + daysPref.getEntry());

			AppSettings.days = Integer.parseInt(daysPref.getValue());


			analytics.setUserProperty("init_giorni", daysPref.getEntry().toString());
		} else if (key.equals("pref_zonaluogo")) {
			zonePref.setTitle(getResources().getString(R.string.impostazioni_zona_titolo) + ": " + zonePref.getEntry());
			// The value is the index string built in aggiornaDescrizioneZonaLuogo, so it indexes
			// AppSettings.zoneList.
			AppSettings.selectedZone = Integer.parseInt(zonePref.getValue());

			analytics.setUserProperty("init_zona", zonePref.getEntry().toString());
		} else if (key.equals("pref_sorgente")) {
			sourcePref.setTitle(getResources().getString(R.string.impostazioni_fonte_titolo) + ": " + sourcePref.getEntry());
			AppSettings.source = Integer.parseInt(sourcePref.getValue());

			analytics.setUserProperty("init_fonte", sourcePref.getEntry().toString());
		} else if(key.equals("pref_posizione")) {
			// utilizza posizione
			if( (AppSettings.locationEnabled = sharedPreferences.getBoolean(key, true)) == true ) {
				// The condition above both stores the switch in AppSettings.locationEnabled and
				// tests it; turning it off shows a warning dialog instead.
				analytics.setUserProperty("init_posizione", "attiva");
			} else {
				// avvisa
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.attenzione)
						.setMessage(R.string.posizionedisattivata)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							// The empty handler only lets the OK button close the dialog.
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.setIcon(android.R.drawable.ic_dialog_alert)
						.show();
				analytics.setUserProperty("init_posizione", "disattiva");
			}

		} else if(key.equals("pref_posizione_dispositivo")) {

			// posizione rilevata dal dispositivo
			if( (AppSettings.useDeviceLocation = sharedPreferences.getBoolean(key, true)) == true ) {

				// This fires the listener for pref_posizione_manuale with false, whose branch
				// re-checks the device switch; since it is already checked nothing more is
				// written.
				manualPositionPref.setChecked(false);


				// Uses the location cached in onCreatePreferences, which is null if the fragment
				// was created with the manual switch on.
				AppSettings.deviceLocation = deviceLocation;


				if ( AppSettings.deviceLocation != null ) {

					// apply writes asynchronously; the coordinates are stored as decimal strings.
					prefs.edit()
							.putString("pref_posizione_lat", String.valueOf(AppSettings.deviceLocation.getLatitude()))
							.putString("pref_posizione_lon", String.valueOf(AppSettings.deviceLocation.getLongitude()))
							.apply();


				} else {
					// Putting null removes the keys, so readers get their defaults.
					prefs.edit()
							.putString("pref_posizione_lat", null)
							.putString("pref_posizione_lon", null)
							.apply();
				}
				// Added explicitly, since removing keys that are already absent triggers no
				// listener call.
				AppSettings.changedKeys.add("pref_posizione_lat");
				AppSettings.changedKeys.add("pref_posizione_lon");

				analytics.setUserProperty("init_posizione_dis", "attiva");
			} else
			{
				// Turning the device switch off turns the manual one on, which re-enters this
				// method through the manual branch with true.
				manualPositionPref.setChecked(true);
				analytics.setUserProperty("init_posizione_dis", "disattiva");
			}

		} else if(key.equals("pref_posizione_manuale")) {

			// posizione impostata manualmente
			if( (AppSettings.useManualLocation = sharedPreferences.getBoolean(key, true)) == true ) {

				//disattiva device location
				devicePositionPref.setChecked(false);


				// AppSettings.deviceLocation holds whichever source is active, so the manual
				// location is stored there too.
				AppSettings.deviceLocation = manualLocation;


				if ( AppSettings.deviceLocation != null ) {

					prefs.edit()
							.putString("pref_posizione_lat", String.valueOf(AppSettings.deviceLocation.getLatitude()))
							.putString("pref_posizione_lon", String.valueOf(AppSettings.deviceLocation.getLongitude()))
							.apply();


				} else {
					prefs.edit()
							.putString("pref_posizione_lat", null)
							.putString("pref_posizione_lon", null)
							.apply();
				}

				// Same as in the device branch, so the coordinate keys are recorded even when
				// nothing changed.
				AppSettings.changedKeys.add("pref_posizione_lat");
				AppSettings.changedKeys.add("pref_posizione_lon");

				analytics.setUserProperty("init_posizione_man", "attiva");
			} else
			{
				// Mirrors the device branch: one of the two switches is turned back on.
				devicePositionPref.setChecked(true);
				analytics.setUserProperty("init_posizione_man", "disattiva");
			}

		}

		else if(key.equals("pref_posizione_blocca")) {
			// Defaults to false when the key is missing.
			AppSettings.lockLocation = sharedPreferences.getBoolean(key, false);
		}
	}

	@Override
	public void onStart(){
		// The zone value is set before the listener is registered, so this write is not dispatched
		// as a change.
		super.onStart();
		// the zone list may have changed in the countries screen
		zonePref.setValue(prefs.getString("pref_zonaluogo", "0"));
		// Rebuilds the zone entries, which may have changed on the country screen; the default
		// value "0" selects the first zone.
		aggiornaDescrizioneZonaLuogo();
		// altrimenti setta quello manuale dalle preferenze, serve per caso nel quale impostazioni mai aperte e quindi
		// pref_posizione_manuale settate manualmente e non salvate su app_state
		if (manualLocation == null) {
			// These are separate keys from pref_posizione_lat and pref_posizione_lon, which the
			// switch handlers write.
			String latStr = prefs.getString("pref_posizione_manuale_lat", null);
			String lonStr = prefs.getString("pref_posizione_manuale_lon", null);

			if (latStr != null && lonStr != null) {
				// E.g. "45.0" and "9.0" give a Location with those coordinates and an empty
				// provider; a malformed string makes parseDouble throw.
				manualLocation = new Location("");
				manualLocation.setLatitude(Double.parseDouble(latStr));
				manualLocation.setLongitude(Double.parseDouble(lonStr));
			}
		}
		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

	}

	@Override
	public void onStop(){
		// Unregister the listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		// The listener is removed before the superclass stops, so no change is handled after this
		// point.
		super.onStop();

	}

}
