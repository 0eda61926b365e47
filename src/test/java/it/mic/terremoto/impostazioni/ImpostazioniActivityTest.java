/*
 * Tests the settings screens and how their choices reach TerremotoMainActivity. They cover the
 * main ImpostazioniActivity, the position switches, the position map of ImpostaPosizioneActivity,
 * and the country list of ListaStatiActivity with the zone lists built from it. All tests share
 * the default preferences and AppSettings static fields, which the screens write and the tests
 * read. Each screen is opened from the intent the previous one started, after pausing or stopping
 * the previous activity, and Geocoder answers through RomeGeocoder. The helpers at the end press
 * buttons, read texts and rows, and capture what AppStart.print writes.
 */
package it.mic.terremoto.impostazioni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.adapters.EventListLoaderTest;
import app.form.AppSettings;
import it.mic.terremoto.AppStart;
import it.mic.terremoto.R;
import it.mic.terremoto.TerremotoMainActivity;
import it.mic.terremoto.impostazioni.stati.ListaStatiActivity;
import server.StubServers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "it-rIT", shadows = ImpostazioniActivityTest.RomeGeocoder.class)
public class ImpostazioniActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServers servers;
    /**
     * The default preferences of the Robolectric application, read by the tests after the screens
     * have written them.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** Knows one address, in Rome. */
    @Implements(Geocoder.class)
    public static class RomeGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            List<Address> found = new ArrayList<>();
            // Only latitudes within 0.1 of 41.9 get the address. 45.46 gets an empty list, while
            // 41.9 reached by a marker drag gets "Via del Corso, Roma".
            if (Math.abs(lat - 41.9) < 0.1) {
                found.add(new Address(null));
                found.get(0).setAddressLine(0, "Via del Corso, Roma");
            }
            return found;
        }
    }

    @Before
    public void startServers() throws Exception {
        // Event 1 comes from ingv, and event 2 from emsc and is ten days old. Each row carries an
        // Italian and an English description.
        servers = EventListLoaderTest.serve(folder, "E|1|-1h|42.1|13.2|10|3.2|ML|Vicino L'Aquila|Near L'Aquila|Abruzzo|it||0|m|ingv\n"
                + "E|2|-10d|43.1|12.9|8|3.8|ML|2 km NW Visso|1 mi NW Visso|Marche|it||0|m|emsc\n"
                + "E|3|-2h|38.3|21.7|12|4.5|ML|Grecia occidentale|Western Greece|Grecia|gr||1|m|ingv\n");
        // changedKeys is static and is cleared before each test, so no test starts with keys left
        // by another.
        AppSettings.changedKeys = null;
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    @Test
    public void settingsReachTheLauncher() throws Exception {
        ActivityController<TerremotoMainActivity> launcher = Robolectric.buildActivity(TerremotoMainActivity.class).setup();
        TerremotoMainActivity main = launcher.get();
        ImpostazioniActivity settings = openSettings(launcher).get();
        PreferenceFragmentCompat screen = screen(settings);
        // Pairs of key suffix and value: source "1", 30 days, distance unit "2" and zone distance
        // 50. The titles then read EMSC and miles.
        String[] values = {"sorgente", "1", "giorni", "30", "unita_misura_distanza", "2", "luogo_distanza", "50"};
        for (int i = 0; i < values.length; i += 2)
            ((ListPreference) screen.findPreference("pref_" + values[i])).setValue(values[i + 1]);
        assertEquals("Fonte: EMSC", screen.findPreference("pref_sorgente").getTitle().toString());
        assertEquals("Unità di misura: Miglia (mi)", screen.findPreference("pref_unita_misura_distanza").getTitle().toString());
        // Entry 2 of the zone list is the distance zone, which becomes "< 50 mi" from the 50 and
        // the mile unit.
        assertEquals("< 50 mi", ((ListPreference) screen.findPreference("pref_zonaluogo")).getEntries()[2]);

        // Pairs of entry suffix and the activity that entry starts, checked by short class name
        // under .impostazioni.
        String[] entries = {"aggiungi_stato", ".stati.ListaStatiActivity", "posizione_manuale_imposta", ".ImpostaPosizioneActivity",
                "faglie_preferencescreen", ".ImpostazioniFaglieActivity", "push_preferencescreen", ".ImpostazioniPushActivity"};
        for (int i = 0; i < entries.length; i += 2) {
            screen.findPreference("pref_" + entries[i]).performClick();
            assertEquals(".impostazioni" + entries[i + 1], shadowOf(settings).getNextStartedActivity().getComponent().getShortClassName());
        }
        up(settings, R.id.my_toolbar);
        assertTrue(settings.isFinishing());

        // Clearing eventsAdapter lets waitFor notice the reload that happens on resume.
        main.eventsAdapter = null;
        launcher.resume();
        AppStart.waitFor(() -> main.eventsAdapter != null);
        // EMSC over 30 days, in miles
        String shown = shown(main);
        // Event 1 comes only from ingv, so with EMSC it is gone, while event 2, ten days old, is
        // kept by the 30 days.
        assertFalse(shown.contains("L'Aquila"));
        // With miles, the English description "1 mi NW Visso" is shown, and the 8 of event 2
        // appears as 5.0 mi, since 8 / 1.609 ≈ 4.97.
        assertTrue(shown, shown.contains("\n1 mi NW Visso\n") && shown.contains("\n5.0\nmi\n"));
        assertEquals("< 50 mi", AppSettings.zoneList.get(2).name);
    }

    @Test
    public void positionSwitchesExcludeEachOther() throws Exception {
        // The test starts with the manual position on at 45.5, 9.2 and the device position off.
        prefs.edit().putBoolean("pref_posizione_dispositivo", false).putBoolean("pref_posizione_manuale", true)
                .putString("pref_posizione_lat", "45.5").putString("pref_posizione_lon", "9.2").apply();
        ActivityController<ImpostazioniActivity> controller = Robolectric.buildActivity(ImpostazioniActivity.class).setup();
        ImpostazioniActivity settings = controller.get();
        PreferenceFragmentCompat screen = screen(settings);

        // Turning the device position on turns manual off and clears both the saved latitude and
        // AppSettings.deviceLocation.
        screen.findPreference("pref_posizione_dispositivo").performClick();
        assertFalse(prefs.getBoolean("pref_posizione_manuale", true));
        assertNull(prefs.getString("pref_posizione_lat", null));
        assertNull(AppSettings.deviceLocation);

        // Turning manual back on turns the device position off and brings back 45.5, 9.2.
        screen.findPreference("pref_posizione_manuale").performClick();
        assertFalse(prefs.getBoolean("pref_posizione_dispositivo", true));
        assertEquals("45.5", prefs.getString("pref_posizione_lat", null));
        assertEquals(9.2, AppSettings.deviceLocation.getLongitude(), 0);

        // Switching location off as a whole sets locationEnabled to false and shows the
        // posizionedisattivata warning.
        screen.findPreference("pref_posizione").performClick();
        assertFalse(AppSettings.locationEnabled);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.posizionedisattivata), ((TextView) warning.findViewById(android.R.id.message)).getText().toString());

        // a position saved in the position screen is the manual position from then on
        screen.findPreference("pref_posizione_manuale_imposta").performClick();
        // The settings activity is stopped while the position screen runs and is restarted
        // afterwards.
        controller.pause().stop();
        ImpostaPosizioneActivity position = Robolectric.buildActivity(ImpostaPosizioneActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        AppStart.waitFor(() -> true);
        // 38.1, 13.4 lies far from 41.9, so no address is found. The left button saves and leaves.
        map(position).performMapClick(new LatLng(38.1, 13.4));
        leave(position, R.id.bottone_sinistro);
        controller.restart().resume();
        // Manual is clicked twice, off and on again, and then holds the 38.1, 13.4 just saved
        // instead of the earlier 45.5, 9.2.
        screen.findPreference("pref_posizione_manuale").performClick();
        screen.findPreference("pref_posizione_manuale").performClick();
        assertEquals("38.1", prefs.getString("pref_posizione_lat", null));
        assertEquals(13.4, AppSettings.deviceLocation.getLongitude(), 0);
    }

    @Test
    public void positionIsSetOnTheMap() throws Exception {
        ImpostaPosizioneActivity screen = openPosition();
        GoogleMap map = map(screen);
        // no position: leaving asks, "no" stays
        assertEquals(screen.getString(R.string.alert_nuova_posizione), leave(screen, R.id.bottone_destro));
        // The right button answered no, so the screen is still open.
        assertFalse(screen.isFinishing());

        map.performMapClick(new LatLng(45.46421, 9.18999));
        // A second click on the same point still leaves one marker.
        map.performMapClick(new LatLng(45.46421, 9.18999));
        AppStart.waitFor(() -> !text(screen, R.id.posizione_salvata).isEmpty());
        assertEquals(1, map.getMarkers().size());
        Marker marker = map.getMarkers().get(0);
        // The title has four decimals and two spaces: 45.46421 becomes 45.4642, and 9.18999 rounds
        // to 9.1900.
        assertEquals("gps: 45.4642  9.1900", marker.getTitle());
        assertEquals("gps: 45.4642  9.1900", text(screen, R.id.posizione_cancellata));
        // The geocoder returns nothing for 45.46, so the address line shows app_geocoding_err_nd.
        assertEquals(screen.getString(R.string.app_geocoding_err_nd), text(screen, R.id.posizione_salvata));

        // The drag to 41.9, 12.5 renames the marker, and since 41.9 lies within 0.1 of 41.9, the
        // Rome address follows.
        map.performMarkerDrag(marker, new LatLng(41.9, 12.5));
        AppStart.waitFor(() -> text(screen, R.id.posizione_salvata).startsWith("Via"));
        assertEquals("gps: 41.9000  12.5000", marker.getTitle());
        assertEquals("Via del Corso, Roma", text(screen, R.id.posizione_salvata));
        // unsaved change: "leave" does not save
        assertEquals(screen.getString(R.string.alert_conferma_uscita), leave(screen, R.id.bottone_destro));
        assertTrue(screen.isFinishing());
        // Leaving without saving writes nothing: the latitude is still unset.
        assertNull(prefs.getString("pref_posizione_lat", null));

        ImpostaPosizioneActivity second = openPosition();
        map(second).performMapClick(new LatLng(41.9, 12.5));
        leave(second, R.id.bottone_sinistro); // save and leave
        assertTrue(second.isFinishing());
        // Saving writes the position both as the current one and as the manual one, as strings,
        // and updates deviceLocation.
        assertEquals("41.9 12.5 41.9 12.5", prefs.getString("pref_posizione_lat", null) + " " + prefs.getString("pref_posizione_lon", null)
                + " " + prefs.getString("pref_posizione_manuale_lat", null) + " " + prefs.getString("pref_posizione_manuale_lon", null));
        assertEquals(12.5, AppSettings.deviceLocation.getLongitude(), 0);

        // reopened on the saved position, nothing to ask: the Up arrow leaves
        ImpostaPosizioneActivity third = openPosition();
        // A saved position reopens as the single marker. With nothing changed, Up leaves without a
        // dialog.
        assertEquals(new LatLng(41.9, 12.5), map(third).getMarkers().get(0).getPosition());
        up(third, R.id.my_toolbar);
        assertTrue(third.isFinishing());
    }

    @Test
    public void chosenCountriesReachTheZoneLists() throws Exception {
        ActivityController<TerremotoMainActivity> launcher = Robolectric.buildActivity(TerremotoMainActivity.class).setup();
        ActivityController<ImpostazioniActivity> settings = openSettings(launcher);
        PreferenceFragmentCompat screen = screen(settings.get());
        screen.findPreference("pref_aggiungi_stato").performClick();
        settings.pause().stop();

        ListaStatiActivity countries = Robolectric.buildActivity(ListaStatiActivity.class,
                shadowOf(settings.get()).getNextStartedActivity()).setup().get();
        List<String> names = rows(countries);
        // The first three rows are the fixed zones, whose check boxes rows() asserts are disabled.
        // The countries after them are sorted ignoring case and leave out Italia, which is already
        // a fixed zone.
        assertEquals(Arrays.asList("Italia", "Mondo", "< 100 km"), names.subList(0, 3));
        List<String> sorted = new ArrayList<>(names.subList(3, names.size()));
        sorted.sort(String::compareToIgnoreCase);
        assertEquals(sorted, names.subList(3, names.size()));
        assertFalse(sorted.contains("Italia"));
        // Grecia and Francia are ticked, in that order.
        rows(countries, "Grecia", "Francia");
        up(countries, R.id.toolbar);
        assertTrue(countries.isFinishing());

        settings.restart().resume();
        ListPreference zone = screen.findPreference("pref_zonaluogo");
        // The zone entries are the three fixed ones followed by the chosen countries in
        // alphabetical order, Francia before Grecia although Grecia was ticked first.
        assertEquals("[Italia, Mondo, < 100 km, Francia, Grecia]", Arrays.toString(zone.getEntries()));
        // Value "4" is index 4, Grecia.
        zone.setValue("4");
        assertEquals("Zona: Grecia", zone.getTitle().toString());
        // The settings activity is destroyed before the launcher resumes and reloads its events.
        settings.pause().stop().destroy();

        TerremotoMainActivity main = launcher.get();
        main.eventsAdapter = null;
        launcher.resume();
        AppStart.waitFor(() -> main.eventsAdapter != null);
        Spinner spinner = main.findViewById(R.id.spinnerZone);
        assertEquals(6, spinner.getCount());
        assertEquals("Grecia", AppSettings.zoneList.get(spinner.getSelectedItemPosition()).name);
        // Item 1, after the day header, is the Greek event, now that Grecia is the zone.
        assertEquals("Grecia occidentale", main.eventsAdapter.visibleItems.get(1).getDescription());

        // reopened: the chosen countries first, checked; the one in use unticked gives way to the first zone
        launcher.pause();
        countries = Robolectric.buildActivity(ListaStatiActivity.class).setup().get();
        // Tapping Grecia again unticks it. The chosen countries still come first, Francia ticked
        // and Grecia now unticked, and the rest follow alphabetically from Albania.
        names = rows(countries, "Grecia");
        assertEquals(Arrays.asList("Francia +", "Grecia", "Albania"), names.subList(3, 6));
        countries.onBackPressed();
        main.eventsAdapter = null;
        launcher.resume();
        AppStart.waitFor(() -> main.eventsAdapter != null);
        // The zone in use lost its country, so the spinner falls back to index 0, Italia, and the
        // Italian event is listed again.
        assertEquals(0, spinner.getSelectedItemPosition());
        assertEquals("Vicino L'Aquila", main.eventsAdapter.visibleItems.get(1).getDescription());
        // A new settings screen reads the same fallback, "Zona: Italia".
        screen = screen(Robolectric.buildActivity(ImpostazioniActivity.class).setup().get());
        assertEquals("Zona: Italia", screen.findPreference("pref_zonaluogo").getTitle().toString());
    }

    @Test
    public void zoneInUseKeepsItsCountry() {
        // Three chosen countries take zone indices 3, 4 and 5 for fr, jp and gr, after the three
        // fixed zones, so "5" selects gr.
        prefs.edit().putString("pref_lista_stati", "[" + country("fr") + "," + country("jp") + "," + country("gr") + "]")
                .putString("pref_zonaluogo", "5").apply();
        ListaStatiActivity countries = Robolectric.buildActivity(ListaStatiActivity.class).setup().get();
        rows(countries, "Francia");
        countries.onBackPressed();
        // Removing Francia moves gr from index 5 to 4. The saved zone follows it, so the filter
        // code is still gr.
        assertEquals("4", prefs.getString("pref_zonaluogo", null));
        assertEquals("gr", AppSettings.getFilterSettings().code);

        // a fixed zone in use stays
        prefs.edit().putString("pref_zonaluogo", "1").apply();
        // Index 1 is a fixed zone, so removing Giappone leaves it as it is.
        countries = Robolectric.buildActivity(ListaStatiActivity.class).setup().get();
        rows(countries, "Giappone");
        countries.onBackPressed();
        assertEquals("1", prefs.getString("pref_zonaluogo", null));
        // Three fixed zones plus gr make four, and zoneList holds five: the same count of one
        // extra seen above, where the spinner had six zones for five preference entries.
        assertEquals(5, AppSettings.zoneList.size());
    }

    private static String country(String code) {
        // Builds one stored country in the JSON shape of "pref_lista_stati", with the code also
        // put in the name. The rows still show names such as Francia and Giappone.
        return "{\"code\":\"" + code + "\",\"name\":\"" + code + "\",\"iconResId\":0,\"priority\":100,"
                + "\"distance\":0,\"maxQuality\":0,\"selected\":true}";
    }

    /** The rows as shown ("name +" when checked), each with a flag; taps the given countries' checks. */
    private static List<String> rows(ListaStatiActivity screen, String... tap) {
        RecyclerView list = screen.findViewById(R.id.stati);
        List<String> names = new ArrayList<>();
        // Every item is bound into a new holder of view type 0, so rows outside the screen are
        // read too. Each row must show a flag, and only rows from index 3 on have an enabled check
        // box. A tap happens before the row is recorded, so the "+" reflects the state after it.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(row, i);
            CheckBox check = row.itemView.findViewById(R.id.stato_selezionato);
            String name = ((TextView) row.itemView.findViewById(R.id.stato_nome)).getText().toString();
            assertNotNull(name, ((ImageView) row.itemView.findViewById(R.id.stato_bandiera)).getDrawable());
            assertEquals(i >= 3, check.isEnabled());
            if (Arrays.asList(tap).contains(name))
                check.performClick();
            names.add(check.isChecked() && i >= 3 ? name + " +" : name);
        }
        return names;
    }

    /** The settings screen as the launcher's menu opens it. */
    private static ActivityController<ImpostazioniActivity> openSettings(ActivityController<TerremotoMainActivity> launcher) throws Exception {
        // Waits for the launcher's first load before using its menu. The launcher is then paused,
        // and the settings activity is built from the intent the menu started.
        AppStart.waitFor(() -> launcher.get().eventsAdapter != null);
        shadowOf(launcher.get()).clickMenuItem(R.id.action_settings);
        launcher.pause();
        return Robolectric.buildActivity(ImpostazioniActivity.class, shadowOf(launcher.get()).getNextStartedActivity()).setup();
    }

    private static ImpostaPosizioneActivity openPosition() throws Exception {
        ImpostaPosizioneActivity screen = Robolectric.buildActivity(ImpostaPosizioneActivity.class).setup().get();
        // A condition that already holds makes waitFor a single idle of the main looper.
        AppStart.waitFor(() -> true);
        return screen;
    }

    /** Presses back and the given button of the dialog that asks; returns the question. */
    private static String leave(Activity screen, int button) {
        // The back press must raise a dialog here. Its text is read after the button press, from
        // the same dialog's view.
        screen.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        return ((TextView) dialog.findViewById(R.id.testo)).getText().toString();
    }

    private static void up(Activity screen, int toolbar) {
        ViewGroup bar = screen.findViewById(toolbar);
        // A Toolbar's Up arrow is an ImageButton child, so every ImageButton in the bar is
        // clicked.
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof ImageButton)
                bar.getChildAt(i).performClick();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static GoogleMap map(ImpostaPosizioneActivity screen) throws Exception {
        // The map sits in a private field named "map" and is read by reflection; if no such field
        // exists, NoSuchFieldException is thrown.
        Field map = ImpostaPosizioneActivity.class.getDeclaredField("map");
        map.setAccessible(true);
        return (GoogleMap) map.get(screen);
    }

    private static PreferenceFragmentCompat screen(ImpostazioniActivity settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /** What AppStart prints of the screen, one text a line. */
    private static String shown(Activity screen) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // System.out is swapped for a buffer while print runs, and the finally block restores it
        // even if printing fails.
        System.setOut(new PrintStream(buffer, true));
        try {
            AppStart.print(screen.getWindow().getDecorView(), "");
        } finally {
            System.setOut(out);
        }
        // Leading whitespace of each line is stripped, which removes the indents. The leading "\n"
        // lets a search for "\nText\n" match the first line too.
        return "\n" + buffer.toString().replaceAll("(?m)^\\s+", "");
    }
}
