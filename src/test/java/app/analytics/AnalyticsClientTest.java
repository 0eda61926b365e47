/*
 * Drives an AnalyticsClient through events, a user property, the current screen, consent and
 * turning measurement off. It then checks what the registered listener received and what the
 * getters return.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsClientTest {
    @Test
    public void callsReachTheMeasurementAndGettersAnswerWhatWasSet() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AnalyticsClient client = AnalyticsClient.create(activity, "terremoto", "Terremoto", "1:42:android:ab", new Bundle());
        List<String> events = new ArrayList<>();
        // The listener records origin, name and the "id" parameter of each event it receives, such
        // as "app/share/123".
        client.registerListener((origin, name, params, time) -> events.add(origin + "/" + name + "/" + params.getString("id")));
        Bundle params = new Bundle();
        params.putString("id", "123");
        client.logEvent("share", "app", params);
        client.setUserProperty("app", "zona", "it");
        client.setCurrentScreen(activity, "lista", "Main");
        Bundle consent = new Bundle();
        consent.putString("ad_storage", "denied");
        client.setConsentSettings(consent);
        client.setMeasurementEnabled(false);
        // Logged after setMeasurementEnabled(false), so it must not reach the listener, which
        // leaves one entry in events.
        client.logEvent("ignored", "app", params);

        assertEquals(Collections.singletonList("app/share/123"), events);
        assertEquals("terremoto", client.getAppId());
        assertEquals("1:42:android:ab", client.getGmpAppId());
        // The prefix "zo" matches the property "zona" set for origin "app".
        assertEquals(Collections.singletonMap("zona", "it"), client.getUserProperties("app", "zo", false));
        assertEquals("lista", client.getCurrentScreenName());
        assertEquals("Main", client.getCurrentScreenClass());
        assertEquals("denied", client.getConsent(new Bundle()).getString("ad_storage"));
    }
}
