/*
 * Drives the events map inside TerremotoMainActivity under Robolectric, against three events
 * served by EventListLoaderTest.serve and preferences saved before each test. Each test first
 * calls openMap, which launches the activity, presses the map button and captures the map object
 * handed to the fragment's callback. The helpers then read the fragment's view and that map. The
 * tests cover the markers and info window, the first/previous/next/last buttons, the map type and
 * clustering buttons with the preferences they save, the location button, and the fault layers
 * switched on in ImpostazioniFaglieActivity.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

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

import java.util.ArrayList;
import java.util.List;

import app.adapters.EventListLoaderTest;
import app.form.AppSettings;
import app.weather.Earthquake;
import it.mic.terremoto.AppStart;
import it.mic.terremoto.R;
import it.mic.terremoto.TerremotoMainActivity;
import it.mic.terremoto.dettaglio.DettaglioEventoActivity;
import it.mic.terremoto.impostazioni.ImpostazioniFaglieActivity;
import server.StubServers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "it-rIT")
public class EventMapFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServers servers;
    private ActivityController<TerremotoMainActivity> controller;
    private TerremotoMainActivity main;
    private View view;
    /**
     * Filled by the callback in openMap; text, shown, layers and every assertion on markers read
     * it, so they only work after openMap has returned.
     */
    private i1.c_2 map;

    /**
     * apply() changes the in-memory preferences at once, so the activity built later in openMap
     * reads them. Clustering starts off, so each test begins with one marker per event, and
     * "pref_tipo_mappa" starts at "1".
     */
    @Before
    public void startServers() throws Exception {
        // 1 and 2 are a few km apart (one cluster at the map's zoom), 3 is far away
        servers = EventListLoaderTest.serve(folder, "E|1|-1h|42.10|13.20|10|3.2|ML|L'Aquila||Abruzzo|it||0|m|ingv\n"
                + "E|2|-2h|42.12|13.22|8|2.1|ML|Barisciano||Abruzzo|it||0|a|ingv\n"
                + "E|3|-3h|38.10|15.20|30|4.6|Mw|Messina||Sicilia|it||0|a|ingv\n");
        // position saved beside event 3
        prefs().edit().putString("pref_posizione_lat", "38.2").putString("pref_posizione_lon", "15.3")
                .putBoolean("pref_mappa_clustering", false).putString("pref_tipo_mappa", "1").apply();
    }

    private static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    private void openMap() throws Exception {
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(TerremotoMainActivity.class).setup();
        main = controller.get();
        // Waits, for at most the 3 s that AppStart.waitFor allows, until the list adapter exists,
        // so that the map button is pressed only after the events have been loaded.
        AppStart.waitFor(() -> main.eventsAdapter != null);
        main.findViewById(R.id.buttonMap).performClick();
        // A condition that never holds makes waitFor run all 60 of its rounds, about 3 s, which
        // lets the fragment transaction and any background work finish.
        AppStart.waitFor(() -> false);
        EventMapFragment fragment = (EventMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        view = fragment.getView();
        ((i1.h_2) fragment.getChildFragmentManager().findFragmentById(R.id.mapContainer)).e(m -> map = m);
        // The map is not returned directly: e(...) receives a callback that stores it, and this
        // wait idles the main looper until that callback has run.
        AppStart.waitFor(() -> map != null);
    }

    private void click(int id) throws Exception {
        view.findViewById(id).performClick();
        AppStart.waitFor(() -> false);
    }

    /**
     * Encodes whether first, previous, next and last are enabled as four digits. For example,
     * "0011" on the first event means only next and last can be used.
     */
    private String navState() {
        StringBuilder s = new StringBuilder();
        for (int id : new int[] {R.id.btnFirstEvent, R.id.btnPreviousEvent, R.id.btnNextEvent, R.id.btnLastEvent})
            s.append(view.findViewById(id).isEnabled() ? '1' : '0');
        return s.toString();
    }

    /**
     * Reads a text from the info window the map currently shows, so an info window must be open.
     */
    private String text(int id) {
        return ((TextView) map.getInfoWindowView().findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return map.getInfoWindowView().findViewById(id).getVisibility();
    }

    @Test
    public void mapShowsTheEventsAndSelectsTheFirst() throws Exception {
        openMap();
        // 4 is the value i() returns with the saved "pref_tipo_mappa" of "1".
        // mapTypeClusteringAndTapsOnMarkers cycles this value.
        assertEquals(4, map.i());
        // The setup saves a position but grants no location permission, and in that state the
        // location button is hidden.
        assertEquals(View.GONE, view.findViewById(R.id.btnLocation).getVisibility());
        assertEquals(3, map.getMarkers().size());
        // Markers come in the served order, so index 0 is event 1 and index 2 is event 3.
        assertEquals("3.2 ML", map.getMarkers().get(0).getTitle());
        assertEquals(R.drawable.leg_giallo, map.getMarkers().get(0).getIcon().resourceId);

        assertEquals(map.getMarkers().get(0), map.getInfoWindowMarker());
        assertEquals("L'Aquila", text(R.id.info_window_desc));
        assertEquals("Abruzzo", text(R.id.info_window_regione));
        assertEquals("42.10, 13.20", text(R.id.info_window_luogo));
        assertEquals("3.2", text(R.id.info_window_magnitudo));
        assertEquals("10", text(R.id.info_window_distanza));
        // 468 km is the distance from the saved position 38.2, 15.3 to event 1 at 42.10, 13.20:
        // about 433 km of latitude and 179 km of longitude, and √(433² + 179²) ≈ 468.
        assertEquals("468", text(R.id.info_window_km));
        assertEquals(View.VISIBLE, shown(R.id.info_window_km_layout));
        // Event 1 is served with "m", and the manual indicator is the one of the two that is
        // visible.
        assertEquals(View.VISIBLE, shown(R.id.info_window_tipo_rilievo_manuale));
        assertEquals(View.GONE, shown(R.id.info_window_tipo_rilievo_auto));

        // A tap on the info window starts DettaglioEventoActivity with the selected event
        // serialized under "EVENTO".
        map.performInfoWindowClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DettaglioEventoActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1", ((Earthquake) detail.getSerializableExtra("EVENTO")).getId());
    }

    @Test
    public void navigationFollowsTheListAndDisablesAtTheEnds() throws Exception {
        openMap();
        assertEquals("0011", navState());
        click(R.id.btnNextEvent);
        assertEquals(map.getMarkers().get(1), map.getInfoWindowMarker());
        // On the middle event all four buttons are enabled; on the last one, only first and
        // previous are.
        assertEquals("1111", navState());
        click(R.id.btnLastEvent);
        assertEquals(map.getMarkers().get(2), map.getInfoWindowMarker());
        assertEquals("1100", navState());
        click(R.id.btnPreviousEvent);
        click(R.id.btnFirstEvent);
        assertEquals(map.getMarkers().get(0), map.getInfoWindowMarker());
        assertEquals("0011", navState());

        // a pending event (notification tap) reaching the shown map is selected
        AppSettings.pendingEventId = "3";
        // pendingEventId is a static field. After searchEvents(true) reloads the list, the map
        // selects the event with that id, which is the last one, so next and last turn off.
        main.searchEvents(true);
        AppStart.waitFor(() -> false);
        assertEquals("Messina", text(R.id.info_window_desc));
        assertEquals("1100", navState());

        // zone "< 100 km": only event 3, every button off
        ((Spinner) main.findViewById(R.id.spinnerZone)).setSelection(2);
        // Follows the change of the zone spinner to index 2. Event 3 lies about 14 km from the
        // saved position 38.2, 15.3, while events 1 and 2 are more than 400 km away, so only event
        // 3 passes.
        AppStart.waitFor(() -> false);
        AppStart.waitFor(() -> map.getMarkers().size() == 1);
        // With a single event there is nowhere to move, so all four buttons are off.
        assertEquals("0000", navState());
    }

    @Test
    public void mapTypeClusteringAndTapsOnMarkers() throws Exception {
        openMap();
        // Each string is i() followed by the saved "pref_tipo_mappa" after one more click. After
        // three clicks the pair is back to 4 and "1", the state openMap starts from, so the button
        // cycles through three states.
        for (String typeAndSaved : new String[] {"32", "10", "41"}) {
            click(R.id.btnMapType);
            assertEquals(typeAndSaved, "" + map.i() + prefs().getString("pref_tipo_mappa", null));
        }

        // a tap on a marker selects its event
        map.performMarkerClick(map.getMarkers().get(2));
        // Marker 2 is event 3, the last in the list, hence "1100" after the tap.
        AppStart.waitFor(() -> false);
        assertEquals("Messina", text(R.id.info_window_desc));
        assertEquals("1100", navState());
        // and stays selected when the list is downloaded again
        main.searchEvents(true);
        // Downloading the list again keeps the event chosen by the marker tap; it does not return
        // to the first event.
        AppStart.waitFor(() -> false);
        assertEquals("Messina", text(R.id.info_window_desc));

        // Clustering is turned on and saved. Events 1 and 2, about 3 km apart, then share one
        // marker.
        click(R.id.btnClustering);
        assertTrue(prefs().getBoolean("pref_mappa_clustering", false));
        // 1 and 2 drawn as one cluster marker; a tap on it zooms in
        assertEquals(2, map.getMarkers().size());
        // The cluster marker has no title and comes after the marker of event 3, which stays on
        // its own.
        assertNull(map.getMarkers().get(1).getTitle());
        // h().n is read before and after the tap on the cluster, and the tap must raise it by
        // exactly 1.
        float zoom = map.h().n;
        map.performMarkerClick(map.getMarkers().get(1));
        assertEquals(zoom + 1, map.h().n, 0);
        click(R.id.btnClustering);
        assertFalse(prefs().getBoolean("pref_mappa_clustering", true));
        // Turning clustering off gives back one marker per event.
        assertEquals(3, map.getMarkers().size());
    }

    @Test
    public void locationButtonUsesTheSavedPositionElseTheDevice() throws Exception {
        // Without a saved position, the button has to turn to the device. The permission grant,
        // the enabled GPS provider and the last known location let Robolectric's LocationManager
        // answer.
        prefs().edit().remove("pref_posizione_lat").remove("pref_posizione_lon").apply();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location device = new Location(LocationManager.GPS_PROVIDER);
        device.setLatitude(45.5);
        device.setLongitude(9.2);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, device);
        openMap();

        click(R.id.btnLocation);
        // After the press, h().m.latitude equals the device's 45.5, and the position is saved as
        // strings under the same keys the setup uses.
        assertEquals(45.5, map.h().m.latitude, 1e-9);
        assertEquals("45.5", prefs().getString("pref_posizione_lat", null));
        assertEquals("9.2", prefs().getString("pref_posizione_lon", null));

        // now saved: the device's newer position is not asked for
        device.setLatitude(40.0);
        // The device now reports 40.0, yet the second press still gives 45.5, because a position
        // is saved by now.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, device);
        click(R.id.btnNextEvent);
        click(R.id.btnLocation);
        assertEquals(45.5, map.h().m.latitude, 1e-9);
    }

    /** The shown layers, or with raw files those files' layers, as their geometries. */
    private List<List<List<LatLng>>> layers(int... raws) throws Exception {
        // With raw ids, each file is loaded into a new e3.f_2 built on a fresh i1.c_2 and its
        // geometries are taken; with no ids, the map's current layers are read. Only one of the
        // two loops adds entries. Comparing the resulting lists with equals also checks their
        // order.
        List<List<List<LatLng>>> list = new ArrayList<>();
        for (int raw : raws)
            list.add(new e3.f_2(new i1.c_2(), raw, main).getGeometries());
        for (e3.f_2 layer : raws.length == 0 ? map.getLayers() : new ArrayList<e3.f_2>())
            list.add(layer.getGeometries());
        return list;
    }

    @Test
    public void faultSwitchesAddAndRemoveTheLayers() throws Exception {
        openMap();
        assertTrue(map.getLayers().isEmpty());
        click(R.id.btnLayers);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ImpostazioniFaglieActivity.class.getName(), next.getComponent().getClassName());
        // The faults screen is built from the intent that the layers button started.
        ImpostazioniFaglieActivity faults = Robolectric.buildActivity(ImpostazioniFaglieActivity.class, next).setup().get();
        RecyclerView switches = ((PreferenceFragmentCompat) faults.getSupportFragmentManager().findFragmentById(R.id.settings)).getListView();
        // The main activity is paused and stopped while the switches change and is brought back
        // afterwards, so the layers are compared as they stand after it resumes.
        controller.pause().stop();
        for (int i = 0; i < 5; i++)
            switches.getChildAt(i).performClick();
        // "pref_faglie_5" being true shows that the fifth click was saved.
        assertTrue(prefs().getBoolean("pref_faglie_5", false));
        // After the resume the map must hold four layers in this order. Each expected layer is
        // rebuilt from its raw file, because layers() compares geometries.
        controller.restart().start().resume();
        // all zones shows only with the primary zones off
        assertEquals(layers(R.raw.primary_zones, R.raw.red_hot_zones, R.raw.contours, R.raw.into_eq), layers());

        controller.pause();
        // Switch 0 turns the primary zones off. The expected list then loses primary_zones and
        // contours and gains all_zones at its end.
        switches.getChildAt(0).performClick();
        switches.getChildAt(3).performClick();
        assertFalse(AppSettings.showPrimaryOverlay);
        controller.resume();
        assertEquals(layers(R.raw.red_hot_zones, R.raw.into_eq, R.raw.all_zones), layers());
    }
}
