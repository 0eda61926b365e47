/*
 * Opens the statistics screen of TerremotoMainActivity over four events from different sources and
 * checks its cards. Card 0 names the chosen source, and cards 1 to 3 each cover one period.
 * openStats saves "pref_sorgente" before the activity is built, so the screen reads it on start,
 * and then waits for loading; text and group read views inside one card. The offline test runs
 * with the servers stopped and no active network.
 */
package app.quake;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

import app.adapters.EventListLoaderTest;
import it.mic.terremoto.AppStart;
import it.mic.terremoto.R;
import it.mic.terremoto.TerremotoMainActivity;
import server.StubServers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "it-rIT")
public class EarthquakeStatsFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServers servers;
    private ViewGroup cards;

    @Before
    public void startServers() throws Exception {
        // The events are 1 h, 5 h, 3 days and 20 days old. Only events 3 and 4 carry usgs next to
        // emsc, which the source "2" test relies on.
        servers = EventListLoaderTest.serve(folder, "E|1|-1h|42.10|13.20|10|3.6|ML|L'Aquila||Abruzzo|it||0|m|emsc\n"
                + "E|2|-5h|43.10|12.20|8|2.4|ML|Perugia||Umbria|it||0|a|emsc\n"
                + "E|3|-3d|38.30|21.70|12|4.4|ML|Grecia occidentale||Grecia|gr||1|m|emsc,usgs\n"
                + "E|4|-20d|38.10|15.20|30|3.0|Mw|Messina||Sicilia|it||0|a|emsc,usgs\n");
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    private void openStats(String source) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_sorgente", source).apply();
        TerremotoMainActivity main = Robolectric.buildActivity(TerremotoMainActivity.class).setup().get();
        main.findViewById(R.id.buttonStats).performClick();
        AppStart.waitFor(() -> false);
        cards = main.findViewById(R.id.stat_contenitore);
        // The wait ends when the progress indicator of card 3 is hidden, which these tests take as
        // the point where the cards are filled.
        AppStart.waitFor(() -> cards.getChildAt(3).findViewById(R.id.stat_progresso).getVisibility() == View.GONE);
    }

    private String text(int card, int id) {
        return ((TextView) cards.getChildAt(card).findViewById(id)).getText().toString();
    }

    private ViewGroup group(int card, int id) {
        return cards.getChildAt(card).findViewById(id);
    }

    @Test
    public void statisticsShowTheSelectedSourceInThreeCards() throws Exception {
        openStats("1");
        assertEquals("EMSC", ((TextView) cards.getChildAt(0)).getText().toString());

        assertEquals("Ultime 24 ore", text(1, R.id.stat_titolo));
        assertEquals(View.VISIBLE, group(1, R.id.stat_contenuto).getVisibility());
        // classes from the highest: 3 (one event), then 2 (one event)
        View first = group(1, R.id.stat_contenuto).getChildAt(1);
        // Child 1 of the content is the highest magnitude class. 3.6 falls in class 3, which holds
        // one event; 2.4 falls in class 2.
        assertEquals("3", ((TextView) first.findViewById(R.id.stat_numero_magnitudo)).getText().toString());
        assertEquals("1", ((TextView) first.findViewById(R.id.stat_numero_valore)).getText().toString());
        assertEquals("3.6", text(1, R.id.stat_magnitudo));
        assertEquals("L'Aquila", text(1, R.id.stat_descrizione));
        assertEquals("Abruzzo", text(1, R.id.stat_regione));
        // The other list holds the events of the period except the top one. Within 24 h these are
        // events 1 and 2, so the list has one row, Perugia.
        assertEquals(1, group(1, R.id.stat_altro).getChildCount());
        assertEquals("Perugia", ((TextView) group(1, R.id.stat_altro).getChildAt(0).findViewById(R.id.stat_altro_luogo)).getText().toString());

        assertEquals("Ultimi 7 giorni", text(2, R.id.stat_titolo));
        assertEquals("Grecia occidentale", text(2, R.id.stat_descrizione));
        // Seven days add event 3 (4.4, now the top one), which leaves two others. Card 3 reaches
        // event 4 at 20 days and so leaves three.
        assertEquals(2, group(2, R.id.stat_altro).getChildCount());
        assertEquals(3, group(3, R.id.stat_altro).getChildCount());
    }

    @Test
    public void aPeriodWithoutDataHidesItsCard() throws Exception {
        openStats("2");
        assertEquals("USGS", ((TextView) cards.getChildAt(0)).getText().toString());
        // With USGS only events 3 and 4 count. Neither falls within 24 h, so card 1 is hidden,
        // while event 3 at 3 days fills card 2.
        assertEquals(View.GONE, cards.getChildAt(1).getVisibility());
        assertEquals(View.VISIBLE, cards.getChildAt(2).getVisibility());
    }

    @Test
    public void unreadableDataWhileOfflineShowsTheOfflineToast() throws Exception {
        // With no server and no active network the download fails, and the screen shows the
        // offline toast instead of data.
        servers.stop();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        TerremotoMainActivity main = Robolectric.buildActivity(TerremotoMainActivity.class).setup().get();
        main.findViewById(R.id.buttonStats).performClick();
        AppStart.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.offline), ShadowToast.getTextOfLatestToast());
        cards = main.findViewById(R.id.stat_contenitore);
        assertEquals(View.GONE, group(1, R.id.stat_contenuto).getVisibility());
        // A new server on an empty file replaces the stopped one, so that stopServers after the
        // test has a running one to stop.
        servers = StubServers.start(folder.newFile("empty.txt"));
    }
}
