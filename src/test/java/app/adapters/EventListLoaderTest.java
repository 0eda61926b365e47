/*
 * Robolectric tests of how the main activity loads, filters, saves and lays out the earthquake
 * list, run against stub servers that serve DATA from a temporary file. A test starts the
 * activity, waits for its adapter, then reads the rows as event ids, with H for day headers and A
 * for ad rows. reload and pull wait for a new adapter after a spinner change or a pull-to-refresh.
 * Statics, preferences and servers outlive one test, so setUp resets the statics and tearDown
 * stops the servers. serve, start, rows and DATA are static so EventListFragmentTest reuses them.
 */
package app.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import app.form.AppSettings;
import app.weather.Earthquake;
import it.mic.terremoto.AppStart;
import it.mic.terremoto.R;
import it.mic.terremoto.TerremotoMainActivity;
import server.StubServers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "it-rIT")
public class EventListLoaderTest {
    // newest first, 5 a page: ingv ids 1-5 on page 0, 6-8 on page 1
    public static final String DATA =
            "E|1|-1d|42.1|13.2|10|2.0|ML|Norcia|Norcia|Umbria|it||0|m|ingv\n"
            + "E|2|-1d1s|43.0|13.0|10|4.5|ML|Visso|Visso|Marche|it||0|a|ingv\n"
            + "E|3|-1d2s|41.9|12.5|10|3.0|ML|Roma|Roma|Lazio|it||0|m|ingv\n"
            + "E|4|-3d|39.2|15.0|200|3.3|ML|Tirreno|Tirreno|Mar Tirreno||it|0|m|ingv\n"
            + "E|5|-3d1s|38.3|21.7|12|4.1|ML|Patrasso|Patrasso|Grecia|gr||1|m|ingv\n"
            + "E|6|-4d|36.4|141.2|45|5.2|Mw|Honshu|Honshu|Giappone|jp||2|m|ingv\n"
            + "E|7|-4d1s|0|0|10|6.0|Mw|Oceano|Oceano|Oceano|||99|m|ingv\n"
            + "E|8|-5d|44.3|11.4|20|2.5|ML|Bologna|Bologna|Emilia|it||0|m|ingv\n"
            + "E|9|-2h|45.0|7.6|5|2.2|ML|Torino|Torino|Piemonte|it||0|m|emsc\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServers servers;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        servers = serve(folder, DATA);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The search text and the separator settings are static and survive between tests, so each
        // test starts from an empty query. An interval of 10 places no ad row in these short
        // lists.
        TerremotoMainActivity.searchQuery = "";
        AppSettings.separatorInterval = 10;
        AppSettings.maxSeparators = 3;
    }

    @After
    public void tearDown() {
        // servers is null when savedCatalogueIsShownWithinTenMinutesAndWhenTheDownloadFails ends
        // after stopping the servers to simulate a failed download.
        if (servers != null)
            servers.stop();
    }

    /**
     * Writes the data to a new file in the rule's folder and starts the stub servers on it. A test
     * swaps the content by stopping the servers and calling serve again.
     */
    public static StubServers serve(TemporaryFolder folder, String data) throws Exception {
        File file = folder.newFile();
        Files.writeString(file.toPath(), data);
        return StubServers.start(file);
    }

    public static TerremotoMainActivity start() throws Exception {
        TerremotoMainActivity main = Robolectric.buildActivity(TerremotoMainActivity.class).setup().get();
        // The adapter is created only once the list has been loaded, so waiting for it makes the
        // rows readable.
        AppStart.waitFor(() -> main.eventsAdapter != null);
        return main;
    }

    /** Ids of the rows, "H" for a day header and "A" for an ad row. */
    public static List<String> rows(TerremotoMainActivity main) {
        List<String> ids = new ArrayList<>();
        for (Earthquake e : main.eventsAdapter.visibleItems)
            ids.add(e.viewType == 2 ? "H" : e.viewType == 3 ? "A" : e.getId());
        // viewType 2 marks a day header and 3 an ad row. Any other row is an event and is shown by
        // its id.
        return ids;
    }

    interface Action {
        void run() throws Exception;
    }

    static void reload(TerremotoMainActivity main, Action action) throws Exception {
        // The adapter in place before the action is kept, so the wait below ends only when a
        // reload has replaced it with another instance.
        QuakeListAdapter old = main.eventsAdapter;
        action.run();
        AppStart.waitFor(() -> main.eventsAdapter != old);
        assertNotSame(old, main.eventsAdapter);
    }

    /** Pulls the list down with a finger, as far as the refresh needs. */
    static void pull(TerremotoMainActivity main) throws Exception {
        ViewGroup swipe = main.findViewById(R.id.swipeRefreshLayout);
        long t = SystemClock.uptimeMillis();
        // A finger goes down at y 20, moves in ten steps of 60 pixels to y 620 over 200 ms, then
        // lifts at t + 220. That is 600 pixels, enough to trigger the refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
        for (int i = 1; i <= 10; i++)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 50, 20 + i * 60, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 50, 620, 0));
        // the refresh starts when the spinner's animation ends, on a frame the host does not draw
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (swipe.getChildAt(i) instanceof ImageView)
                end.invoke(swipe.getChildAt(i));
        }
    }

    /**
     * With DATA the default home-country list is H 1 2 3, H 4, H 8: three headers for the days
     * -1d, -3d and -5d. Events 5, 6 and 7 are outside Italy, and 9 comes from another source.
     */
    @Test
    public void pagesAreReadUntilAMissingPageOrMaxEvents() throws Exception {
        // the Italian event of page 1 is read, page 2 answers 404
        assertEquals(List.of("H", "1", "2", "3", "H", "4", "H", "8"), rows(start()));

        // Removing the saved time of the first catalogue makes start() download again instead of
        // reusing the list saved a moment before. With at most 3 events, only ids 1, 2 and 3
        // remain.
        prefs.edit().putInt("pref_n_max_eventi", 3).remove("catalogo_0_7_0_it0_millisecondi").commit();
        assertEquals(List.of("H", "1", "2", "3"), rows(start()));

        // the catalogue of the chosen days and minimum magnitude
        prefs.edit().putString("pref_giorni", "2").putString("pref_magnitudo_min", "3").commit();
        // Two days and magnitude at least 3 leave event 2 (4.5) and event 3 (3.0). Event 1 (2.0)
        // is below the minimum, and 4 and 8 are older than two days.
        assertEquals(List.of("H", "2", "3"), rows(start()));
    }

    @Test
    public void zoneAndSourceSpinnersChangeTheFilterAndTheCatalogue() throws Exception {
        TerremotoMainActivity main = start();
        // home country: by country code or by the sea's country
        assertEquals(List.of("H", "1", "2", "3", "H", "4", "H", "8"), rows(main));
        // world: every event of quality up to 98
        reload(main, () -> main.<Spinner>findViewById(R.id.spinnerZone).setSelection(1));
        // World adds Greece's event 5 and Japan's event 6 but still leaves out event 7, whose
        // fourteenth field is 99.
        assertEquals(List.of("H", "1", "2", "3", "H", "4", "5", "H", "6", "H", "8"), rows(main));
        // another source, then one with an empty catalogue
        reload(main, () -> main.<Spinner>findViewById(R.id.spinnerSource).setSelection(1));
        assertEquals(List.of("H", "9"), rows(main));
        reload(main, () -> main.<Spinner>findViewById(R.id.spinnerSource).setSelection(2));
        // An empty catalogue gives no rows at all, not even a day header.
        assertEquals(List.of(), rows(main));
        // The source is put back to the first one, so the starts below read DATA from the ingv
        // source again.
        prefs.edit().putString("pref_sorgente", "0").commit();

        // distance entry: within 150 km of Rome
        prefs.edit().putString("pref_posizione_lat", "41.9").putString("pref_posizione_lon", "12.5")
                .putString("pref_luogo_distanza", "150").putString("pref_zonaluogo", "2").commit();
        // Zone entry "2" keeps events within 150 km of 41.9, 12.5: Roma (3) at 0 km, Norcia (1)
        // and Visso (2). Event 4 at 39.2, 15.0 and Bologna (8) at 44.3, 11.4 are farther away.
        assertEquals(List.of("H", "1", "2", "3"), rows(start()));

        // a chosen country
        String greece = "{\"code\":\"gr\",\"name\":\"Grecia\",\"iconResId\":0,"
                + "\"priority\":100,\"distance\":0,\"maxQuality\":0,\"selected\":true}";
        // The list uses the same fields that StatesSerializer writes. Zone entry "3" then keeps
        // only the events of the selected country, here event 5 with code gr.
        prefs.edit().putString("pref_lista_stati", "[" + greece + "]").putString("pref_zonaluogo", "3").commit();
        assertEquals(List.of("H", "5"), rows(start()));
        // another country at that index within 10 minutes: its own catalogue, not the one saved for Greece
        prefs.edit().putString("pref_lista_stati", "[" + greece.replace("gr", "jp") + "," + greece + "]").commit();
        // Japan is now at index 0 and still selected, so event 6 is shown; a catalogue reused by
        // index would have shown Greece's event 5 again.
        assertEquals(List.of("H", "6"), rows(start()));
    }

    @Test
    public void savedCatalogueIsShownWithinTenMinutesAndWhenTheDownloadFails() throws Exception {
        start();
        // The servers now answer with only event 9. A list that still shows DATA therefore proves
        // that no download took place.
        servers.stop();
        servers = serve(folder, "E|9|-1h|41.9|12.5|10|3.0|ML|Nuovo|Nuovo|Lazio|it||0|m|ingv\n");
        // a second start within 10 minutes does not ask the server
        TerremotoMainActivity main = start();
        assertEquals(List.of("H", "1", "2", "3", "H", "4", "H", "8"), rows(main));
        // pull to refresh does
        reload(main, () -> pull(main));
        assertEquals(List.of("H", "9"), rows(main));
        // a failed download shows the saved catalogue
        servers.stop();
        // With no server running, the refresh fails, and the list must come from what the previous
        // refresh saved.
        servers = null;
        reload(main, () -> pull(main));
        assertEquals(List.of("H", "9"), rows(main));
        // past the 10 minutes a start asks the server again
        String key = "catalogo_0_7_0_it0_millisecondi";
        // Moving the saved time back by 601000 ms puts it 1 s beyond ten minutes (600000 ms), so
        // the next start downloads again.
        prefs.edit().putLong(key, prefs.getLong(key, 0) - 601000).commit();
        servers = serve(folder, DATA);
        assertEquals(List.of("H", "1", "2", "3", "H", "4", "H", "8"), rows(start()));
    }

    @Test
    public void dayHeadersCarryTheLargestMagnitudeAndAdRowsFollowEveryIntervalUpToTheMaximum() throws Exception {
        // An ad row after every 2 events, and only 1 ad row in all.
        AppSettings.separatorInterval = 2;
        AppSettings.maxSeparators = 1;
        TerremotoMainActivity main = start();
        // The ad row follows events 1 and 2. No second one appears later, because the maximum is
        // 1.
        assertEquals(List.of("H", "1", "2", "A", "3", "H", "4", "H", "8"), rows(main));
        List<Earthquake> items = main.eventsAdapter.visibleItems;
        // The first header carries the largest magnitude of its day: 4.5 from event 2, against 2.0
        // and 3.0.
        assertEquals(4.5f, items.get(0).getMagnitudeInfo().value, 0);
        // Index 5 is the second header (H, 1, 2, A, 3, H); its only event, 4, has magnitude 3.3.
        assertEquals(3.3f, items.get(5).getMagnitudeInfo().value, 0);
    }
}
