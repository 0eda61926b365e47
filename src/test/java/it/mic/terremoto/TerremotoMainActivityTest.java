/*
 * Launches TerremotoMainActivity over two events, one Italian and one Greek, and checks that the
 * list first shown holds only the Italian one.
 */
package it.mic.terremoto;

import static org.junit.Assert.assertEquals;



import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.adapters.EventListLoaderTest;
import server.StubServers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "it-rIT")
public class TerremotoMainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServers servers;

    @Before
    public void startServers() throws Exception {
        // Event 2 has the country code gr, so the list of the home country must leave it out.
        servers = EventListLoaderTest.serve(folder, "E|1|-1h|42.1|13.2|10|3.2|ML|Vicino L'Aquila|Near L'Aquila|Abruzzo|it||0|m|ingv\n"
                + "E|2|-2h|38.3|21.7|12|4.5|ML|Grecia occidentale|Western Greece|Grecia|gr||1|m|ingv\n");
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    @Test
    public void launcherShowsTheCatalogueOfTheHomeCountry() throws Exception {
        TerremotoMainActivity main = Robolectric.buildActivity(TerremotoMainActivity.class).setup().get();
        AppStart.waitFor(() -> main.eventsAdapter != null);
        // a day header, then the Italian event only
        assertEquals(2, main.eventsAdapter.visibleItems.size());
        assertEquals("Vicino L'Aquila", main.eventsAdapter.visibleItems.get(1).getDescription());
    }
}
