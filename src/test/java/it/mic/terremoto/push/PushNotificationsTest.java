/*
 * Robolectric tests cover push notifications: the settings screens that choose sources and
 * magnitudes, registration with the stub server and the messaging topics, and the messaging
 * service that posts notifications. Each test serves two events, installs a package named for
 * Google Play services so push counts as available, and sets a fixed device id under which the
 * server stores the registration. Leaving the push screen, pause then stop, starts a registration
 * that runs in the background and records its outcome as a status text in preferences. The tests
 * wait on that text. Pushes are delivered by building the service with an intent, and results are
 * read from the shadow notification manager.
 */
package it.mic.terremoto.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.adapters.EventListLoaderTest;
import app.form.PushSettingsFragment;
import app.form.PushSettingsFragmentApi24;
import app.form.PushSettingsFragmentApi26;
import it.mic.terremoto.AppStart;
import it.mic.terremoto.R;
import it.mic.terremoto.TerremotoMainActivity;
import it.mic.terremoto.impostazioni.ImpostazioniActivity;
import it.mic.terremoto.impostazioni.ImpostazioniPushActivity;
import server.StubServers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "it-rIT")
public class PushNotificationsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServers servers;
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Two events, one from ingv at L'Aquila and one from emsc at Visso, give a tapped push an
        // event of its own source to open.
        servers = EventListLoaderTest.serve(folder, "E|38120002|-1h|42.4|13.4|10|3.4|ML|L'Aquila|L'Aquila|Abruzzo|it||0|m|ingv\n"
                + "E|20240001|-2h|43.1|12.9|8|3.8|ML|Visso|Visso|Marche|it||0|m|emsc\n");
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // A package with this name makes the app find Google Play services installed. Removing it
        // in one test disables the push settings.
        shadowOf(app.getPackageManager()).installPackage(gms);
        // Fixed device id; the stub server keeps each registration in its devices map under this
        // key.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    private void save(String magnitude, String... sources) {
        // Saves the current messaging token as already known, along with the chosen minimum and
        // sources. It removes the status, so any later status marks a new registration.
        prefs.edit().putString("push_token", FirebaseMessaging.getInstance().getToken().getResult())
                .putString("pref_push_magnitudo_min", magnitude).putStringSet("pref_push_lista_sorgenti", set(sources))
                .remove("pref_push_stato_descrizione").commit();
    }

    private static PreferenceFragmentCompat screen(Activity activity) {
        // Every settings screen hosts its compat fragment in R.id.settings.
        return (PreferenceFragmentCompat) ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    private static Set<String> set(String... s) {
        return new HashSet<>(Arrays.asList(s));
    }

    private String status() {
        return prefs.getString("pref_push_stato_descrizione", null);
    }

    private void waitForStatus(int text) throws InterruptedException {
        // Registration runs in the background. It is over once the saved status equals the text of
        // the given resource.
        AppStart.waitFor(() -> app.getString(text).equals(status()));
    }

    /** Hands an intent to the service as the messaging host does. */
    private static void deliver(Intent intent) {
        // create then startCommand runs the service's handling of one delivered intent, as an
        // arriving message would.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private static void push(String mag, String source, String ide, String... more) {
        // Every push carries the same coordinates and place texts built from its id, so posted can
        // find it by the id at the end of its text. more adds or overrides extras as key, value
        // pairs read two at a time.
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("mag", mag)
                .putExtra("source", source).putExtra("ide", ide).putExtra("message", "place " + ide)
                .putExtra("message_mi", "miles " + ide).putExtra("lat", "42.4").putExtra("lon", "13.4");
        for (int i = 0; i < more.length; i += 2)
            intent.putExtra(more[i], more[i + 1]);
        deliver(intent);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private Notification posted(String ide) {
        for (Notification n : notifications())
            if (n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(" " + ide)
                    && (n.flags & Notification.FLAG_GROUP_SUMMARY) == 0)
                return n;
        return null;
    }

    @Test
    public void pushScreenFromTheSettingsRegistersTheChosenSourcesOnLeaving() throws Exception {
        // Only emsc, the second source, starts checked, with a minimum of 2.0.
        save("2.0", "emsc");
        TerremotoMainActivity main = Robolectric.buildActivity(TerremotoMainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Activity settings = Robolectric.buildActivity(ImpostazioniActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        screen(settings).findPreference("pref_push_preferencescreen").performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        ActivityController<ImpostazioniPushActivity> push = Robolectric.buildActivity(ImpostazioniPushActivity.class, next).setup();
        PreferenceFragmentCompat fragment = screen(push.get());
        assertTrue(fragment instanceof PushSettingsFragmentApi26);
        // Preference keys number the sources from 1 in this order, and only emsc, at index 1, is
        // checked.
        String[] names = {"ingv", "emsc", "usgs", "iris", "csusp", "geonet"};
        for (int i = 0; i < 6; i++) {
            TwoStatePreference source = fragment.findPreference("pref_push_sorgente_" + (i + 1));
            assertEquals(names[i], source.getTitle());
            assertEquals(i == 1, source.isChecked());
        }

        // Turns on ingv and raises the minimum to 3.0; nothing registers until the screen is left.
        fragment.findPreference("pref_push_sorgente_1").performClick();
        ((ListPreference) fragment.findPreference("pref_push_magnitudo_min")).setValue("3.0");
        push.pause().stop();
        waitForStatus(R.string.push_attiva);
        // Topics join each integer magnitude, from the minimum's integer part up to 5, to each
        // source. Minimum 3.0 with ingv and emsc gives 3, 4 and 5 for each, six topics.
        assertEquals(set("3ingv", "4ingv", "5ingv", "3emsc", "4emsc", "5emsc"), FirebaseMessaging.getInstance().getSubscribedTopics());
        Map<String, String> device = servers.devices().get("dev1");
        assertEquals(FirebaseMessaging.getInstance().getCurrentToken(), device.get("token"));
        // The server receives only the integer part of the minimum, 3 for 3.0.
        assertEquals("3", device.get("mag"));
        // Sources arrive comma-joined, and comparing them as sets ignores their order.
        assertEquals(set("ingv", "emsc"), set(device.get("sor").split(",")));
        // A freshly built push screen reads the saved status and shows it.
        Activity again = Robolectric.buildActivity(ImpostazioniPushActivity.class).setup().get();
        assertEquals(app.getString(R.string.push_attiva), ((TextView) again.findViewById(R.id.impostazioni_stato_push_descrizione)).getText().toString());
    }

    @Test
    public void leavingRegistersOnlyWhenTheMagnitudesIntegerPartOrTheSourcesChange() throws Exception {
        save("2.0", "ingv");
        // 2.0 to 2.5 keeps the integer part 2 and the same sources, so leaving writes no status.
        // 4.0 changes the integer part to 4, so leaving starts a registration and writes one.
        for (String magnitude : new String[]{"2.5", "4.0"}) {
            ActivityController<ImpostazioniPushActivity> push = Robolectric.buildActivity(ImpostazioniPushActivity.class).setup();
            ((ListPreference) screen(push.get()).findPreference("pref_push_magnitudo_min")).setValue(magnitude);
            push.pause().stop();
            assertEquals(magnitude.equals("4.0"), prefs.contains("pref_push_stato_descrizione"));
        }
        waitForStatus(R.string.push_attiva);
        assertEquals(set("4ingv", "5ingv"), FirebaseMessaging.getInstance().getSubscribedTopics());

        // all sources off: deactivated, and a new token asked for
        String token = prefs.getString("push_token", null);
        // Clicking source 1 turns off ingv, the only chosen source.
        ActivityController<ImpostazioniPushActivity> push = Robolectric.buildActivity(ImpostazioniPushActivity.class).setup();
        screen(push.get()).findPreference("pref_push_sorgente_1").performClick();
        push.pause().stop();
        // With no source left, the device is removed from the server and a new token replaces the
        // old one. The wait ends once both have happened.
        AppStart.waitFor(() -> !servers.devices().containsKey("dev1") && !token.equals(prefs.getString("push_token", token)));
        assertTrue(servers.devices().isEmpty());
        assertNotEquals(token, FirebaseMessaging.getInstance().getCurrentToken());
        assertEquals(FirebaseMessaging.getInstance().getCurrentToken(), prefs.getString("push_token", null));
        waitForStatus(R.string.push_inattive);
        assertEquals(app.getString(R.string.push_inattive), status());
        // back on the screen, the source put back on is registered again
        push.restart().start().resume();
        screen(push.get()).findPreference("pref_push_sorgente_1").performClick();
        push.pause().stop();
        AppStart.waitFor(() -> servers.devices().containsKey("dev1"));
        assertEquals("ingv", servers.devices().get("dev1").get("sor"));
    }

    @Test
    public void farMagnitudesStayAboveTheNearOneAndDistanceZeroDisablesStrongEvents() throws Exception {
        save("3.0", "ingv");
        // A distance limit of 100 and strong events on leave the far settings enabled. The far
        // minimum 4.0 starts above the near minimum 3.0.
        prefs.edit().putString("pref_push_distanzamax", "100").putBoolean("pref_push_forza_invio_eventi_forti", true)
                .putString("pref_push_lontano_magnitudo_min", "4.0").commit();
        PreferenceFragmentCompat fragment = screen(Robolectric.buildActivity(ImpostazioniPushActivity.class).setup().get());
        ListPreference far = fragment.findPreference("pref_push_lontano_magnitudo_min");
        TwoStatePreference strong = fragment.findPreference("pref_push_forza_invio_eventi_forti");
        // Far choices start one step of 0.5 above the near minimum, so 3.0 gives 3.5 first.
        assertEquals("3.5", far.getEntryValues()[0]);
        assertTrue(strong.isEnabled() && far.isEnabled());

        ((ListPreference) fragment.findPreference("pref_push_magnitudo_min")).setValue("4.5");
        // Raising the near minimum to 4.5 moves the first far choice to 5.0 and lifts the chosen
        // far value from 4.0 to it.
        assertEquals("5.0", far.getEntryValues()[0]);
        assertEquals("5.0", far.getValue());
        ((ListPreference) fragment.findPreference("pref_push_distanzamax")).setValue("0");
        assertFalse(strong.isChecked() || strong.isEnabled() || far.isEnabled());

        // Without the services package, a fresh screen disables the sources and the minimum and
        // shows a dialog.
        shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
        fragment = screen(Robolectric.buildActivity(ImpostazioniPushActivity.class).setup().get());
        assertFalse(fragment.findPreference("pref_push_sorgente_1").isEnabled());
        assertFalse(fragment.findPreference("pref_push_magnitudo_min").isEnabled());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void olderScreensShowTheSourcesAndRegisterOnLeaving() throws Exception {
        // The two older fragments use the framework preference classes. Each one is put in place
        // of the compat fragment on the same running screen.
        for (PreferenceFragment fragment : new PreferenceFragment[]{new PushSettingsFragmentApi24(), new PushSettingsFragment()}) {
            save("3.0", "emsc");
            ActivityController<ImpostazioniPushActivity> push = Robolectric.buildActivity(ImpostazioniPushActivity.class).setup();
            // The compat fragment is removed first, so only the older fragment sits in
            // R.id.settings.
            push.get().getSupportFragmentManager().beginTransaction().remove(screen(push.get())).commitNow();
            push.get().getFragmentManager().beginTransaction().replace(R.id.settings, fragment).commitNow();
            assertTrue(((android.preference.TwoStatePreference) fragment.findPreference("pref_push_sorgente_2")).isChecked());
            // The older fragments apply the same first far choice, 3.5 for a 3.0 minimum.
            assertEquals("3.5", ((android.preference.ListPreference) fragment.findPreference("pref_push_lontano_magnitudo_min")).getEntryValues()[0]);

            ((android.preference.TwoStatePreference) fragment.findPreference("pref_push_sorgente_1")).setChecked(true);
            push.pause().stop();
            waitForStatus(R.string.push_attiva);
            assertEquals(set("ingv", "emsc"), set(servers.devices().get("dev1").get("sor").split(",")));
        }
    }

    @Test
    public void launcherCreatesTheChannelsAndThePushScreenOpensTheirSettings() throws Exception {
        Robolectric.buildActivity(TerremotoMainActivity.class).setup();
        // Starting the launcher alone is expected to create all ten notification channels.
        assertEquals(10, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannels().size());

        prefs.edit().putString("pref_push_distanzamax", "100").putBoolean("pref_push_forza_invio_eventi_forti", true).commit();
        Activity push = Robolectric.buildActivity(ImpostazioniPushActivity.class).setup().get();
        // Read in pairs: a preference key suffix, then the channel id that the system settings
        // should open for it. The near list leads to the magnitude-3 channel and the far list to
        // the far magnitude-3 channel.
        String[] channels = {"canali", "ID_CANALE_EVENTO_3", "lontano_canali", "ID_CANALE_EVENTO_LONTANO_3"};
        for (int i = 0; i < 4; i += 2) {
            screen(push).findPreference("pref_api26_push_" + channels[i]).performClick();
            Intent next = shadowOf(push).getNextStartedActivity();
            // The started class name is read from the intent, and that activity is built with it.
            Activity list = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // Each channel list shows five entries. Entry 1 opens the system settings of the
            // channel paired with it.
            assertEquals(5, screen(list).getPreferenceScreen().getPreferenceCount());
            screen(list).getPreferenceScreen().getPreference(1).performClick();
            Intent system = shadowOf(list).getNextStartedActivity();
            assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, system.getAction());
            assertEquals(channels[i + 1], system.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        }
    }

    private static String dialogPlace() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null when no dialog has been shown; otherwise it gives the event description in
        // the latest dialog.
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.textViewEventDescription)).getText().toString();
    }

    /** A tap on the push shows its source and opens its event, in the running launcher or in a new one. */
    @Test
    public void aPushIsPostedOnItsChannelAndItsTapOpensTheEventOfItsSource() throws Exception {
        // A launcher that is already running receives the tapped push's intent through newIntent.
        ActivityController<TerremotoMainActivity> running = Robolectric.buildActivity(TerremotoMainActivity.class).setup();
        push("3.8", "emsc", "20240001");
        // The saved intent inside the content PendingIntent is what a tap would deliver.
        running.newIntent(shadowOf(posted("20240001").contentIntent).getSavedIntent());
        AppStart.waitFor(() -> "Visso".equals(dialogPlace()));
        assertEquals("Visso", dialogPlace());
        // The source spinner moves to emsc, position 1, to match the push's source.
        assertEquals(1, running.get().<Spinner>findViewById(R.id.spinnerSource).getSelectedItemPosition());

        push("3.4", "ingv", "38120002");
        Notification n = posted("38120002");
        assertEquals("ID_CANALE_EVENTO_3", n.getChannelId());
        // With no running launcher, a new one is built from the tapped intent and opens the ingv
        // event, spinner position 0.
        TerremotoMainActivity main = Robolectric.buildActivity(TerremotoMainActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        AppStart.waitFor(() -> "L'Aquila".equals(dialogPlace()));
        assertEquals("L'Aquila", dialogPlace());
        assertEquals(0, main.<Spinner>findViewById(R.id.spinnerSource).getSelectedItemPosition());
    }

    @Test
    public void magnitudeAndDistanceFiltersChooseTheChannel() {
        // Home at 42.35, 13.4 with a limit of 200 and unit setting 2. Under these, posted text
        // comes from the message_mi extra.
        prefs.edit().putString("pref_push_magnitudo_min", "3.0").putString("pref_push_distanzamax", "200")
                .putString("pref_posizione_lat", "42.35").putString("pref_posizione_lon", "13.4")
                .putString("pref_unita_misura_distanza", "2").commit();
        // 2.9 is below the 3.0 minimum and is dropped, while 3.0 equals it and is posted. 6.1 at
        // 36.4, 141.2 lies beyond the limit and is dropped because strong events are still off.
        push("2.9", "ingv", "a");
        push("3.0", "ingv", "b");
        push("6.1", "usgs", "c", "lat", "36.4", "lon", "141.2");
        assertNull(posted("a"));
        assertNull(posted("c"));
        assertEquals("ID_CANALE_EVENTO_3", posted("b").getChannelId());
        assertEquals("miles b", posted("b").extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // With strong events on and a far minimum of 5.5, the far 5.4 event is dropped. The far
        // 5.5 event is posted on the far channel for magnitude 5.
        prefs.edit().putBoolean("pref_push_forza_invio_eventi_forti", true).putString("pref_push_lontano_magnitudo_min", "5.5").commit();
        push("5.4", "usgs", "d", "lat", "36.4", "lon", "141.2");
        push("5.5", "usgs", "e", "lat", "36.4", "lon", "141.2");
        assertNull(posted("d"));
        assertEquals("ID_CANALE_EVENTO_LONTANO_5", posted("e").getChannelId());
    }

    @Test
    public void theGroupSummaryOfASourceShowsItsStrongestEvent() {
        push("3.1", "ingv", "a");
        push("4.6", "ingv", "b");
        push("3.3", "ingv", "c");
        push("2.5", "emsc", "d");
        List<String> summaries = new ArrayList<>();
        // Only group summaries are collected, each as its group followed by its summary text.
        for (Notification n : notifications())
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) != 0)
                summaries.add(n.getGroup() + " " + n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT));
        // ingv's three events give one summary naming the strongest, 4.6 at place b. emsc, with a
        // single event, gets no summary.
        assertEquals(Arrays.asList("ingv Max 4.6: place b"), summaries);
    }

    @Test
    public void aNewTokenRenewsTopicsAndServerAndTheReplyDecidesTheStatus() throws Exception {
        // No token is stored yet, so the delivered token alone drives the topics and the server
        // registration.
        prefs.edit().putString("pref_push_magnitudo_min", "3.5").putStringSet("pref_push_lista_sorgenti", set("emsc", "geonet")).commit();
        Intent intent = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "tok-2");
        // The new token is saved and the topics renewed before the intent's handling returns. Only
        // the server reply is waited for.
        deliver(intent);
        assertEquals("tok-2", prefs.getString("push_token", null));
        assertEquals(set("3emsc", "4emsc", "5emsc", "3geonet", "4geonet", "5geonet"), FirebaseMessaging.getInstance().getSubscribedTopics());
        waitForStatus(R.string.push_attiva);
        Map<String, String> device = servers.devices().get("dev1");
        assertEquals("tok-2", device.get("token"));
        assertEquals("3", device.get("mag"));
        assertEquals("a", device.get("agg"));

        // a refused registration
        deliver(intent.putExtra("token", ""));
        // Redelivering the same intent with an empty token ends in the error status.
        waitForStatus(R.string.push_attiva_errore);
        assertEquals(app.getString(R.string.push_attiva_errore), status());
    }
}
