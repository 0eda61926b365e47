/*
 * Holds the app's settings as static fields, together with six push sources and the site
 * endpoints. load refills the fields from SharedPreferences. load must run before
 * getFilterSettings, because it builds zoneList from three fixed zones, the saved states and a
 * trailing separator, and then clamps selectedZone to that list. Other screens read and assign the
 * public fields directly, so a value set elsewhere lasts only until the next load. Only load is
 * synchronized.
 */
package app.form;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;

import app.model.FilterSettings;
import app.model.PushSource;
import app.util.CrashReporter;
import app.weather.Place;
import it.mic.terremoto.R;
import json.StatesSerializer;

/**
 * Impostazioni dell'app, lette dalle preferenze con load e condivise da tutte le schermate.
 */
public class AppSettings {

    // Lista eventi
    public static int maxEvents = 100;
    public static int days = 7;
    public static String minMagnitude = "0";
    public static int source = 0;
    /**
     * 1 is the sort mode that load restores when startup is true.
     */
    public static int listSortMode = 1;
    public static int separatorInterval = 10;
    public static int maxSeparators = 3;
    public static boolean showImages = true;
    public static boolean showFlags = true;
    public static boolean colorsEnabled = true;
    public static boolean useLocalTime = true;
    public static String pendingEventId = null;

    // Unità di misura: "1" km, "2" miglia
    public static String units = "1";
    /**
     * Label shown after distances. setDistanceUnit derives it from units.
     */
    public static String distanceUnit = "km";

    // Zone
    public static int selectedZone = 0;
    public static int distance = 100;
    /**
     * Filled from the default Locale on each load, not from preferences.
     */
    public static Place homeCountry = new Place();
    public static ArrayList<FilterSettings> fixedZones = new ArrayList<>();
    public static ArrayList<FilterSettings> selectedStates = new ArrayList<>();
    /**
     * Holds the fixed zones first, then the saved states, then one separator entry with priority
     * -1. selectedZone indexes into this list.
     */
    public static ArrayList<FilterSettings> zoneList = new ArrayList<>();

    // Posizione
    public static boolean locationEnabled = true;
    public static boolean useDeviceLocation = true;
    public static boolean useManualLocation = false;
    public static boolean lockLocation = false;
    public static Location deviceLocation = null;

    // Mappa
    public static int mapType = 0;
    public static boolean mapClustering = true;
    public static boolean showPrimaryOverlay = false;
    public static boolean showSecondaryOverlay = false;
    public static boolean showTertiaryOverlay = false;
    public static boolean showQuaternaryOverlay = false;
    public static boolean showQuinaryOverlay = false;

    // Push
    public static double pushMinMagnitude = 2.0;
    public static double pushFarMinMagnitude = 5.0;
    public static int pushMaxDistance = 0;
    public static Set<String> pushSources = new HashSet<>();
    /**
     * Starts true so the push settings screen re-syncs its switches once; that screen then sets it
     * to false.
     */
    public static boolean reloadPushSources = true;
    /**
     * Stays null until the push settings screen records its first changed key.
     */
    public static ArrayList<String> changedKeys = null;

    /**
     * Filled only by the first load because of the isEmpty check. Its order fixes the notification
     * ids.
     */
    private static final ArrayList<PushSource> sources = new ArrayList<>();
    /**
     * One shared instance whose strings each load overwrites. getEndpoints returns this same
     * object, so callers see later reloads.
     */
    private static final Endpoints endpoints = new Endpoints();

    /**
     * Indirizzi del sito: pagina evento (con [ID]), segnalazione (con [ID]) e base del catalogo.
     */
    public static class Endpoints {
        public String eventUrl = "";
        public String reportUrl = "";
        public String catalogueUrl = "";
    }

    /**
     * Each call overwrites every loaded field, and startup also resets the list sort. Numbers are
     * stored as strings and parsed, so a non-numeric stored value throws NumberFormatException and
     * stops the load partway.
     */
    public static synchronized void load(Context context, SharedPreferences prefs, boolean startup) {
        endpoints.eventUrl = context.getString(R.string.endpoint_evento);
        endpoints.reportUrl = context.getString(R.string.endpoint_segnala);
        endpoints.catalogueUrl = context.getString(R.string.endpoint_catalogo);
        // Guarded so that repeated loads do not append the six sources again.
        if (sources.isEmpty()) {
            addSource("ingv", "INGV", "Istituto Nazionale di Geofisica e Vulcanologia");
            addSource("emsc", "EMSC", "European-Mediterranean Seismological Centre");
            addSource("usgs", "USGS", "United States Geological Survey");
            addSource("iris", "IRIS", "Incorporated Research Institutions for Seismology");
            addSource("csusp", "CSUSP", "Centro Sismológico Nacional, Universidad de Chile");
            addSource("geonet", "GeoNet", "GeoNet New Zealand");
        }
        if (startup)
            listSortMode = 1;

        mapType = Integer.parseInt(prefs.getString("pref_tipo_mappa", "0"));
        mapClustering = prefs.getBoolean("pref_mappa_clustering", true);
        maxEvents = prefs.getInt("pref_n_max_eventi", 100);
        showImages = prefs.getBoolean("pref_immagini", true);
        showFlags = prefs.getBoolean("pref_bandiere", true);
        colorsEnabled = prefs.getBoolean("pref_profondita_colorata", true);
        // Must run before the fixed zones are built, because the near zone's name uses
        // distanceUnit.
        setDistanceUnit(prefs.getString("pref_unita_misura_distanza", "1"), context.getString(R.string.impostazioni_misura_km));
        useLocalTime = prefs.getBoolean("pref_dataora_formato_locale", true);
        distance = Integer.parseInt(prefs.getString("pref_luogo_distanza", "100"));
        minMagnitude = prefs.getString("pref_magnitudo_min", "0");
        days = Integer.parseInt(prefs.getString("pref_giorni", "7"));
        selectedZone = Integer.parseInt(prefs.getString("pref_zonaluogo", "0"));
        source = Integer.parseInt(prefs.getString("pref_sorgente", "0"));
        locationEnabled = prefs.getBoolean("pref_posizione", true);
        useDeviceLocation = prefs.getBoolean("pref_posizione_dispositivo", true);
        useManualLocation = prefs.getBoolean("pref_posizione_manuale", false);
        lockLocation = prefs.getBoolean("pref_posizione_blocca", false);
        String lat = prefs.getString("pref_posizione_lat", null);
        String lon = prefs.getString("pref_posizione_lon", null);
        // Reset first, so a location is kept only when both latitude and longitude are stored.
        deviceLocation = null;
        if (lat != null && lon != null) {
            deviceLocation = new Location("");
            deviceLocation.setLatitude(Double.parseDouble(lat));
            deviceLocation.setLongitude(Double.parseDouble(lon));
        }
        showPrimaryOverlay = prefs.getBoolean("pref_faglie_1", false);
        showSecondaryOverlay = prefs.getBoolean("pref_faglie_2", false);
        showTertiaryOverlay = prefs.getBoolean("pref_faglie_3", false);
        showQuaternaryOverlay = prefs.getBoolean("pref_faglie_4", false);
        showQuinaryOverlay = prefs.getBoolean("pref_faglie_5", false);
        pushMinMagnitude = Double.parseDouble(prefs.getString("pref_push_magnitudo_min", "2.0"));
        pushFarMinMagnitude = Double.parseDouble(prefs.getString("pref_push_lontano_magnitudo_min", "5.0"));
        pushMaxDistance = Integer.parseInt(prefs.getString("pref_push_distanzamax", "0"));
        // Copied because the set returned by getStringSet must not be modified, and pushSources is
        // edited later.
        pushSources = new HashSet<>(prefs.getStringSet("pref_push_lista_sorgenti", new HashSet<String>()));

        // Zone fisse: paese del dispositivo, mondo, distanza dalla posizione
        Locale locale = Locale.getDefault();
        // For a locale such as it_IT the code becomes "it", and the flag looked up is b_it.
        homeCountry.code = locale.getCountry().toLowerCase(Locale.ROOT);
        homeCountry.name = locale.getDisplayCountry();
        fixedZones.clear();
        FilterSettings home = new FilterSettings();
        home.code = homeCountry.code;
        home.name = homeCountry.name;
        // getIdentifier returns 0 when no drawable matches the code.
        home.iconResId = context.getResources().getIdentifier("b_" + home.code, "drawable", context.getPackageName());
        fixedZones.add(home);
        FilterSettings world = new FilterSettings();
        world.priority = 1;
        world.name = "Mondo";
        world.maxQuality = 98;
        world.iconResId = R.drawable.piesplu_globo;
        fixedZones.add(world);
        FilterSettings near = new FilterSettings();
        near.priority = 2;
        near.distance = distance;
        // With distance 100 and units "2", the name reads "< 100 mi".
        near.name = "< " + distance + " " + distanceUnit;
        near.maxQuality = 98;
        near.iconResId = R.drawable.mappa;
        fixedZones.add(near);
        for (FilterSettings zone : fixedZones)
            zone.selected = true;

        // A new list replaces the old one. It stays empty when the key is missing or the JSON is
        // bad, and a bad JSON is reported.
        selectedStates = new ArrayList<>();
        String json = prefs.getString("pref_lista_stati", null);
        try {
            if (json != null)
                selectedStates = new StatesSerializer().fromJson(json);
        } catch (JSONException e) {
            CrashReporter.reportException(e);
        }
        // gli id delle bandiere salvati possono cambiare da una versione all'altra
        for (FilterSettings state : selectedStates)
            state.iconResId = context.getResources().getIdentifier("b_" + state.code, "drawable", context.getPackageName());
        zoneList.clear();
        zoneList.addAll(fixedZones);
        zoneList.addAll(selectedStates);
        // The last entry is a separator with priority -1, not a selectable zone.
        FilterSettings separator = new FilterSettings();
        separator.priority = -1;
        zoneList.add(separator);
        // The separator is not a valid choice. With 3 fixed zones and 2 states, zoneList has 6
        // entries, so only 0 to 4 are kept and any other value falls back to 0.
        if (selectedZone < 0 || selectedZone >= zoneList.size() - 1)
            selectedZone = 0;
    }

    private static void addSource(String name, String title, String description) {
        // Arguments go in as name, description, title, then the name with a slash and the name
        // alone. For example, "ingv" also gives "ingv/".
        sources.add(new PushSource(name, description, title, name + "/", name));
    }

    public static void setDistanceUnit(String value, String kmLabel) {
        units = value;
        // Any value other than "2", including an unknown one, counts as kilometres.
        distanceUnit = "2".equals(value) ? "mi" : kmLabel;
    }

    public static FilterSettings getFilterSettings() {
        // Throws IndexOutOfBoundsException before the first load, while zoneList is still empty.
        return zoneList.get(selectedZone);
    }

    public static Endpoints getEndpoints() {
        return endpoints;
    }

    public static int getSourceCount() {
        return sources.size();
    }

    public static PushSource getSource(int i) {
        // An index outside 0 to getSourceCount() - 1 throws.
        return sources.get(i);
    }

    /**
     * Id fisso della notifica per ogni fonte, così una nuova notifica della stessa fonte sostituisce la precedente.
     */
    public static int getNotificationId(String source) {
        // Matching ignores case, so "USGS" and "usgs" both give 3. A name that matches no source
        // gives 0.
        for (int i = 0; i < sources.size(); i++) {
            if (sources.get(i).name.equalsIgnoreCase(source))
                return i + 1;
        }
        return 0;
    }
}
