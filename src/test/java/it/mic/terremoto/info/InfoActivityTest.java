/*
 * Robolectric tests drive the info screen the way a user reaches it. The main activity's menu item
 * records an intent, and the test builds the info activity from that intent. With stub servers
 * running around each test, it checks the asset page the WebView loads and the version shown as
 * the toolbar subtitle. It then checks the share and rate buttons by reading the intents they
 * start. The rate button is clicked twice: first only the web store page can resolve, then a
 * market: handler is registered as well.
 */
package it.mic.terremoto.info;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import it.mic.terremoto.R;
import it.mic.terremoto.TerremotoMainActivity;
import server.StubServers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "it-rIT")
public class InfoActivityTest {
    /**
     * Store page address that both the share text and the rate button's web target are compared
     * against.
     */
    private static final String WEB = "http://play.google.com/store/apps/details?id=it.mic.terremoto";
    private StubServers servers;

    @Before
    public void startServers() throws Exception {
        // The relative path resolves against the working directory the tests run in.
        servers = StubServers.start(new File("stubs/server/sample-data.txt"));
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    @Test
    public void infoFromTheMenuSharesAndRatesTheApp() throws Exception {
        TerremotoMainActivity main = Robolectric.buildActivity(TerremotoMainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_info);
        // The menu click only records the started intent, so the info activity is built from it by
        // hand.
        Intent next = shadowOf(main).getNextStartedActivity();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, next).setup().get();

        String page = info.getString(R.string.file_info);
        assertEquals("file:///android_asset/" + page, shadowOf((WebView) info.findViewById(R.id.webview)).getLastLoadedUrl());
        // Opening the asset shows that the named page exists in the app's assets, not just that
        // the WebView was told to load it. The stream is closed at once.
        info.getAssets().open(page).close();
        assertEquals("Ver. 1.0", ((Toolbar) info.findViewById(R.id.toolbar)).getSubtitle().toString());

        info.findViewById(R.id.btncondividi).performClick();
        // The started intent carries the real share intent as its EXTRA_INTENT, as a chooser does,
        // so the text is read from that inner intent.
        Intent share = shadowOf(info).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(info.getString(R.string.download_app) + " " + WEB, share.getStringExtra(Intent.EXTRA_TEXT));

        // no store app: the web page
        shadowOf(info.getApplication()).checkActivities(true);
        // With checkActivities on, starting an intent that nothing resolves fails. Registering
        // only the web intent therefore leaves the web page as the one target the button can
        // reach.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(WEB));
        shadowOf(info.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        info.findViewById(R.id.btnvaluta).performClick();
        assertEquals(Uri.parse(WEB), shadowOf(info).getNextStartedActivity().getData());
        // a store app answers market:
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=it.mic.terremoto"));
        // Once market: resolves too, the same click is expected to start the market intent instead
        // of the web one.
        shadowOf(info.getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
        info.findViewById(R.id.btnvaluta).performClick();
        assertEquals(market.getData(), shadowOf(info).getNextStartedActivity().getData());
    }
}
