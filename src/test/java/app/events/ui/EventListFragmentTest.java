/*
 * Robolectric tests of the event list as a user sees it: header and event rows with their texts,
 * the scroll-to-top button, the sort cycle on the header row, the search field, and the dialog
 * opened by tapping an event. They reuse EventListLoaderTest's stub servers, DATA, start and rows,
 * and tap rows with real down and up touch events. The last test builds DettaglioEventoActivity
 * from the intent the dialog started, so it also checks how the event is handed from one activity
 * to the other.
 */
package app.events.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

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
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import app.adapters.EventListLoaderTest;
import app.form.AppSettings;
import it.mic.terremoto.AppStart;
import it.mic.terremoto.R;
import it.mic.terremoto.TerremotoMainActivity;
import it.mic.terremoto.dettaglio.DettaglioEventoActivity;
import server.StubServers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "it-rIT")
public class EventListFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServers servers;

    @Before
    public void setUp() throws Exception {
        servers = EventListLoaderTest.serve(folder, EventListLoaderTest.DATA);
        TerremotoMainActivity.searchQuery = "";
        // The static query and separator interval would otherwise keep values set by another test.
        // An interval of 10 leaves no ad rows, so row positions match EventListLoaderTest.rows.
        AppSettings.separatorInterval = 10;
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    private static RecyclerView list(TerremotoMainActivity main) {
        return main.findViewById(R.id.eventList);
    }

    /** Taps the row at the position, as a finger would. */
    private static void tap(TerremotoMainActivity main, int position) throws Exception {
        RecyclerView list = list(main);
        // Scrolling first makes sure a view exists for the position; findViewByPosition only
        // returns rows that are laid out.
        list.scrollToPosition(position);
        // Called with a condition that holds at once, between the scroll and the lookup of the
        // row, and again after the tap.
        AppStart.waitFor(() -> true);
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point and time, in the middle of the row, make a click
        // rather than a scroll.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        AppStart.waitFor(() -> true);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsDayHeadersAndEventRows() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_posizione_lat", "41.9").putString("pref_posizione_lon", "12.5").commit();
        TerremotoMainActivity main = EventListLoaderTest.start();
        View header = list(main).getLayoutManager().findViewByPosition(0);
        // The header at position 0 shows the date of the first event below it and the day's
        // largest magnitude, 4.5 from Visso.
        assertEquals(main.eventsAdapter.visibleItems.get(1).getDate(), text(header, R.id.list_title));
        assertEquals("4.5", text(header, R.id.list_subtitle));
        View row = list(main).getLayoutManager().findViewByPosition(2);
        assertEquals("Visso", text(row, R.id.headingText));
        assertEquals("4.5 ", text(row, R.id.magnitudeText));
        assertEquals("10", text(row, R.id.depthText));
        // With the position set to 41.9, 12.5, this is the distance to Visso at 43.0, 13.0: about
        // 128.7 km, shown as 128.
        assertEquals("128", text(row, R.id.valueDetailText));

        // scroll-to-top button
        View top = main.findViewById(R.id.buttonScrollTop);
        // After scrolling far down the button appears; clicking it takes the list back to position
        // 0 and hides the button again.
        list(main).scrollToPosition(7);
        AppStart.waitFor(() -> true);
        assertEquals(View.VISIBLE, top.getVisibility());
        top.performClick();
        AppStart.waitFor(() -> true);
        assertEquals(View.GONE, top.getVisibility());
        assertEquals(0, list(main).getChildAdapterPosition(list(main).getChildAt(0)));
    }

    @Test
    public void sortRowCyclesDateMagnitudeDistance() throws Exception {
        TerremotoMainActivity main = EventListLoaderTest.start();
        tap(main, 0);
        // The first tap on the header sorts by magnitude within each day: 2 (4.5), 3 (3.0), 1
        // (2.0). Day groups keep their order.
        assertEquals(List.of("H", "2", "3", "1", "H", "4", "H", "8"), EventListLoaderTest.rows(main));
        // no position: back to date
        tap(main, 0);
        assertEquals(List.of("H", "1", "2", "3", "H", "4", "H", "8"), EventListLoaderTest.rows(main));

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_posizione_lat", "41.9").putString("pref_posizione_lon", "12.5").commit();
        TerremotoMainActivity located = EventListLoaderTest.start();
        tap(located, 0);
        tap(located, 0);
        // With a position, the second tap sorts by distance from 41.9, 12.5: Roma 0 km, Norcia
        // about 65 km, Visso about 128 km. The third tap goes back to date.
        assertEquals(List.of("H", "3", "1", "2", "H", "4", "H", "8"), EventListLoaderTest.rows(located));
        tap(located, 0);
        assertEquals(List.of("H", "1", "2", "3", "H", "4", "H", "8"), EventListLoaderTest.rows(located));
    }

    @Test
    public void searchFiltersByDescriptionOrRegion() throws Exception {
        TerremotoMainActivity main = EventListLoaderTest.start();
        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("norc", false);
        // Search results have no day headers. "norc" matches only Norcia's description.
        assertEquals(List.of("1"), EventListLoaderTest.rows(main));
        // the same text again
        main.eventsAdapter.applyQuery("norc");
        // Running the same query again through applyQuery must give the same single row.
        assertEquals(List.of("1"), EventListLoaderTest.rows(main));
        search.setQuery("emilia", false);
        // "emilia" matches no description but the region of event 8, so the search also looks at
        // the region.
        assertEquals(List.of("8"), EventListLoaderTest.rows(main));
        search.setQuery("", false);
        // An empty query brings back all 8 rows, headers included: H 1 2 3, H 4, H 8.
        assertEquals(8, list(main).getAdapter().getItemCount());
    }

    @Test
    public void eventDialogButtonsOpenDetailReportAndShare() throws Exception {
        TerremotoMainActivity main = EventListLoaderTest.start();
        // Position 2 is event 2, Visso, and tapping it opens its dialog.
        tap(main, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Visso", text(dialog.findViewById(R.id.card_view), R.id.textViewEventDescription));

        dialog.findViewById(R.id.buttonNavigation).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DettaglioEventoActivity.class.getName(), detail.getComponent().getClassName());
        // the event page
        DettaglioEventoActivity page = Robolectric.buildActivity(DettaglioEventoActivity.class, detail).setup().get();
        assertEquals("http://www.quakefeed.example/evento/2", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("Visso", ((Toolbar) page.findViewById(R.id.toolbar)).getSubtitle());

        tap(main, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonSegnala).performClick();
        Intent report = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, report.getAction());
        assertEquals("http://www.quakefeed.example/segnala/2", report.getDataString());

        tap(main, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonCondividi).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share intent is wrapped in a chooser, and its text names the event.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Visso"));
        List<Map.Entry<String, Bundle>> logged = FirebaseAnalytics.getInstance(main).events;
        Map.Entry<String, Bundle> last = logged.get(logged.size() - 1);
        assertEquals(FirebaseAnalytics.Event.SHARE, last.getKey());
        // Sharing also logs an analytics SHARE event whose item id is the event id.
        assertEquals("2", last.getValue().getString(FirebaseAnalytics.Param.ITEM_ID));
    }
}
