/*
 * Robolectric tests cover the news list and the article page, fed by stub servers that serve
 * pipe-separated news lines built in each test. openNews goes through the main activity's menu and
 * waits for the list's adapter, so each call is a fresh visit that either fetches from the server
 * or reuses the saved list. serve swaps the served content between visits. Rows are read by
 * binding a new view holder rather than through layout, and pull imitates a finger drag on the
 * refresh layout. The tests check row fields, the article HTML and share text, the ten-minute
 * saved-list window, and pull-to-refresh with and without a server.
 */
package it.mic.terremoto.news;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

import java.lang.reflect.Method;

import app.adapters.EventListLoaderTest;
import it.mic.terremoto.AppStart;
import it.mic.terremoto.R;
import it.mic.terremoto.TerremotoMainActivity;
import news.Article;
import server.StubServers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "it-rIT")
public class ListaNotizieActivityTest {
    /**
     * Base of every link and image in the served news; the page and share assertions rebuild links
     * from it.
     */
    private static final String SITE = "http://www.quakefeed.example/";
    /**
     * A single newer article that replaces the first list on the server. A one-row list titled
     * Nuova therefore proves the server was asked again.
     */
    private static final String NEW = "N|2024-05-02T10:00:00|Nuova|" + SITE + "n/5|||Mondo|Descrizione nuova|\n";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServers servers;

    @Before
    public void startServers() throws Exception {
        // Turning the locale date format off gives the fixed 01/05/2024 10:00:00 UTC form that the
        // date assertions expect.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_dataora_formato_locale", false).commit();
        // Five items are served while the first test expects four rows; the second item repeats
        // the title Primo of the first.
        serve("N|2024-05-01T10:00:00|Primo|" + SITE + "n/1|" + SITE + "1.jpg|r@q.example (Redazione)|Cronaca|Descrizione prima|<p>Contenuto primo</p>\n"
                + "N|2024-05-01T09:00:00|Primo|" + SITE + "n/1b||Altro|Cronaca|Copia|\n"
                + "N|2024-05-01T08:00:00|Secondo|" + SITE + "n/2||Anna|Mondo||\n"
                + "N|2024-05-01T07:00:00|Terzo|" + SITE + "n/3|" + SITE + "3.jpg|Anna|Mondo|Descrizione terza|\n"
                + "N|2024-05-01T06:00:00|Quarto|" + SITE + "n/4|" + SITE + "4.jpg|Anna|Mondo||\n");
    }

    private void serve(String news) throws Exception {
        // Stops the previous servers before starting new ones. servers is null only before the
        // first call or after a test has stopped them itself.
        if (servers != null)
            servers.stop();
        servers = EventListLoaderTest.serve(folder, news);
    }

    @After
    public void stopServers() {
        // The null check covers the refresh test, which stops the servers by hand and clears the
        // field.
        if (servers != null)
            servers.stop();
    }

    private ListaNotizieActivity openNews() throws Exception {
        TerremotoMainActivity main = Robolectric.buildActivity(TerremotoMainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_news);
        Intent next = shadowOf(main).getNextStartedActivity();
        ListaNotizieActivity news = Robolectric.buildActivity(ListaNotizieActivity.class, next).setup().get();
        // The list loads in the background; once an adapter is set the load is over and rows can
        // be read.
        AppStart.waitFor(() -> list(news).getAdapter() != null);
        return news;
    }

    private static RecyclerView list(ListaNotizieActivity news) {
        return news.findViewById(R.id.articles);
    }

    private static View row(ListaNotizieActivity news, int i) {
        // Binding a newly created holder yields a row view for any position, even one not laid out
        // on screen. Every row is assumed to use view type 0.
        RecyclerView.ViewHolder holder = list(news).getAdapter().createViewHolder(list(news), 0);
        list(news).getAdapter().bindViewHolder(holder, i);
        return holder.itemView;
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // A hidden text view gives null, so assertions can tell a missing field from an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static boolean hasImage(View row, int id) throws Exception {
        ImageView image = row.findViewById(id);
        // Images arrive in the background, so the check waits for a drawable before it reads
        // visibility.
        AppStart.waitFor(() -> image.getDrawable() != null);
        return image.getVisibility() == View.VISIBLE && image.getDrawable() != null;
    }

    /** A finger drag down the list; the spinner's animation is then ended, as drawing would. */
    private static void pull(ListaNotizieActivity news) throws Exception {
        ViewGroup layout = news.findViewById(R.id.swiperf);
        // Twenty events from y 20 to 400 in steps of 20: the first is the down and the rest are
        // moves. The up at 400 then ends a 380-pixel drag.
        for (int y = 20; y <= 400; y += 20)
            layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, y == 20 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 400, 0));
        // The layout holds the list and the spinner view. The call goes to whichever child is not
        // the list, so their order does not matter.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(layout.getChildAt(layout.getChildAt(0) == list(news) ? 1 : 0));
    }

    @Test
    public void newsListFromTheMenuAndTheArticlePage() throws Exception {
        ListaNotizieActivity news = openNews();
        assertEquals(4, list(news).getAdapter().getItemCount());
        View first = row(news, 0);
        assertEquals("Primo", text(first, R.id.article_title));
        assertEquals("Descrizione prima", text(first, R.id.article_summary));
        // Only the bracketed name from the author field follows the date.
        assertEquals("01/05/2024 10:00:00 UTC, Redazione", text(first, R.id.article_date));
        assertEquals("Cronaca", text(first, R.id.article_category));
        assertTrue(hasImage(first, R.id.article_image));
        View second = row(news, 1);
        // Secondo has an empty description, so its summary view is hidden and text returns null.
        // It has no image either, so the image view is gone.
        assertEquals(null, text(second, R.id.article_summary));
        assertEquals(View.GONE, second.findViewById(R.id.article_image).getVisibility());
        // without a description the image goes in the thumbnail
        assertTrue(hasImage(row(news, 3), R.id.article_image_thumb));
        // the banner stand-in serves no ad
        ViewGroup ad = (ViewGroup) ((ViewGroup) news.findViewById(R.id.ad_view_container)).getChildAt(0);
        assertEquals(0, ad.getChildCount());

        // The holder laid out at position 0 is clicked, not a freshly bound one, so the click
        // listener the adapter set during layout runs.
        list(news).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(news).getNextStartedActivity();
        DettaglioNotiziaActivity page = Robolectric.buildActivity(DettaglioNotiziaActivity.class, next).setup().get();
        // The page builds its HTML and loads it with a base URL. That data holds the title, date,
        // content and the link back to the site.
        String html = shadowOf((WebView) page.findViewById(R.id.webViewArticle)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Primo</font></h2>") && html.contains("01/05/2024 10:00:00 UTC")
                && html.contains("Contenuto primo</p><br><hr") && html.contains("<a href=\"" + SITE + "n/1\"><img src=\"ic_web.png\" style=\"vertical-align:middle\"/>Visualizza sul sito</a>"));
        page.findViewById(R.id.dettnotizia_shareicon).performClick();
        Intent share = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Share text is the title, a colon and the link, then a blank line in CRLF form, then the
        // download invitation.
        assertEquals("Primo: " + SITE + "n/1\r\n\r\n" + page.getString(R.string.download_app), share.getStringExtra(Intent.EXTRA_TEXT));
        // the toolbar's up arrow leads back to the list
        assertEquals(ListaNotizieActivity.class.getName(), page.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void articlePageShowsALongDescriptionElseTheLink() {
        // 750 and 751 bracket the threshold. A description longer than 750 characters is shown in
        // the page; one of 750 or fewer makes the page load the article link instead.
        for (int length = 750; length <= 751; length++) {
            Article article = new Article();
            article.setLink(SITE + "n/9");
            article.setDescription("x".repeat(length), false, false);
            DettaglioNotiziaActivity page = Robolectric.buildActivity(DettaglioNotiziaActivity.class,
                    new Intent().putExtra("ARTICLE", article)).setup().get();
            WebView web = page.findViewById(R.id.webViewArticle);
            if (length > 750)
                assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("x".repeat(length) + "<br><hr"));
            else
                assertEquals(SITE + "n/9", shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void savedListWithinTenMinutes() throws Exception {
        // The first visit fetches the list from the server and saves it with its time.
        openNews();
        // New content now waits on the server, so a second visit that still shows Primo proves the
        // saved list was used.
        serve(NEW);
        // a second visit shows the saved list; images off leaves them out
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_immagini", false).commit();
        ListaNotizieActivity news = openNews();
        assertEquals("Primo", text(row(news, 0), R.id.article_title));
        assertEquals(View.GONE, row(news, 0).findViewById(R.id.article_image).getVisibility());
        // past the window the server is asked again
        ListaNotizieActivity.prefs.edit().putLong("notizie_millisecondi", System.currentTimeMillis() - 601000).commit();
        news = openNews();
        assertEquals(1, list(news).getAdapter().getItemCount());
        assertEquals("Nuova", text(row(news, 0), R.id.article_title));
    }

    @Test
    public void pullToRefreshAtTheTopAndAFailedRefreshKeepsTheList() throws Exception {
        ListaNotizieActivity news = openNews();
        serve(NEW);
        SwipeRefreshLayoutNotizie layout = news.findViewById(R.id.swiperf);
        RecyclerView.Adapter before = list(news).getAdapter();
        // scrolled down, the drag scrolls the list back and refreshes nothing
        list(news).scrollBy(0, 300);
        pull(news);
        assertFalse(layout.isRefreshing());
        // The same adapter object shows that no reload took place.
        assertSame(before, list(news).getAdapter());
        pull(news);
        assertTrue(layout.isRefreshing());
        // A finished refresh installs a new adapter, so a change of identity marks its end.
        AppStart.waitFor(() -> list(news).getAdapter() != before);
        assertEquals(1, list(news).getAdapter().getItemCount());
        assertFalse(layout.isRefreshing());
        // server gone: the refresh keeps the saved list
        servers.stop();
        // Clearing the field keeps serve and stopServers from stopping these servers a second
        // time.
        servers = null;
        RecyclerView.Adapter saved = list(news).getAdapter();
        pull(news);
        // Even a failed refresh sets a new adapter; it is built from the saved list and still
        // shows Nuova.
        AppStart.waitFor(() -> list(news).getAdapter() != saved);
        assertTrue(list(news).getAdapter() != saved);
        assertEquals("Nuova", text(row(news, 0), R.id.article_title));
    }
}
