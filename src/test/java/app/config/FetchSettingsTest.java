/*
 * Checks that a Builder with nothing set gives a timeout of 60 and a minimum interval of 12*60*60
 * = 43200.
 */
package app.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FetchSettingsTest {
    @Test
    public void builderGivesTheDefaults() {
        FetchSettings settings = new FetchSettings.Builder().build();
        assertEquals(60, settings.getTimeout());
        assertEquals(12 * 60 * 60, settings.getMinInterval());
    }
}
