/*
 * Holds one runnable test, start, and static helpers that the other tests share. start starts
 * StubServers, writes preferences from -Dstart.prefs, launches TerremotoMainActivity, opens the
 * requested screen by button, menu or settings entry, lets it settle and prints its view tree.
 * waitFor is how the tests let the main looper and background work advance. open builds the
 * activity an intent names, and printMap and print turn the map and a view tree into text lines.
 */
package it.mic.terremoto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.function.BooleanSupplier;

import i1.h_2;
import k1.g_2;
import server.StubServers;

/**
 * Starts the app as its users do here: the stand-in servers on the data file -Dstart.data,
 * then TerremotoMainActivity under Robolectric, and prints what the screen shows. -Dstart.screen
 * picks a view or a menu entry: list (default), map, stats, news, info, settings, and the settings'
 * entries push, countries, position. -Dstart.prefs=key=value,... sets preferences first
 * (true/false a switch, i:N a number, else text).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "it-rIT")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Without -Dstart.data the sample file under stubs/server is used. The servers are stopped
        // in finally, also when a later step fails.
        StubServers servers = StubServers.start(new File(System.getProperty("start.data", "stubs/server/sample-data.txt")));
        try {
            SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
            // An empty property splits into one empty entry, which has no '=' and is skipped.
            // split("=", 2) keeps any later '=' inside the value, so "a=b=c" stores "b=c" under a.
            for (String pref : System.getProperty("start.prefs", "").split(",")) {
                String[] kv = pref.split("=", 2);
                if (kv.length < 2)
                    continue;
                // "true" and "false" become booleans and "i:7" becomes the int 7; a bad number
                // throws NumberFormatException. Anything else is stored as text, so
                // pref_sorgente=1 stores the string "1".
                if (kv[1].equals("true") || kv[1].equals("false"))
                    prefs.putBoolean(kv[0], Boolean.parseBoolean(kv[1]));
                else if (kv[1].startsWith("i:"))
                    prefs.putInt(kv[0], Integer.parseInt(kv[1].substring(2)));
                else
                    prefs.putString(kv[0], kv[1]);
            }
            // commit() writes synchronously, before the activity below reads its preferences.
            prefs.commit();
            TerremotoMainActivity main = Robolectric.buildActivity(TerremotoMainActivity.class).setup().get();
            waitFor(() -> main.eventsAdapter != null);
            Activity shown = main;
            String screen = System.getProperty("start.screen", "list");
            if (screen.equals("map")) {
                main.findViewById(R.id.buttonMap).performClick();
            } else if (screen.equals("stats")) {
                main.findViewById(R.id.buttonStats).performClick();
            } else if (!screen.equals("list")) {
                // Any name other than map, stats, list, news and info clicks the settings entry.
                // So push, countries, position and unknown names all open the settings screen
                // first.
                int item = screen.equals("news") ? R.id.action_news : screen.equals("info") ? R.id.action_info : R.id.action_settings;
                shadowOf(main).clickMenuItem(item);
                shown = open(shadowOf(main).getNextStartedActivity());
                // Only push, countries and position name an entry to click on the settings screen.
                // For those, the activity the entry starts replaces the one to be printed.
                String key = screen.equals("push") ? "pref_push_preferencescreen" : screen.equals("countries") ? "pref_aggiungi_stato"
                        : screen.equals("position") ? "pref_posizione_manuale_imposta" : null;
                if (key != null) {
                    Fragment settings = ((AppCompatActivity) shown).getSupportFragmentManager().findFragmentById(R.id.settings);
                    ((PreferenceFragmentCompat) settings).findPreference(key).performClick();
                    shown = open(shadowOf(shown).getNextStartedActivity());
                }
            }
            // The always-false condition gives the screen the full 3 s to load before anything is
            // printed.
            waitFor(() -> false);
            System.out.println("==== " + shown.getClass().getSimpleName() + " ====");
            print(shown.getWindow().getDecorView(), "");
            // For the map screen, the map's markers and info window are printed after the view
            // tree.
            if (screen.equals("map"))
                printMap(main);
        } finally {
            servers.stop();
        }
    }

    static Activity open(Intent intent) throws ClassNotFoundException {
        // Class.forName loads the component's class, and asSubclass throws ClassCastException when
        // that class is not an Activity. setup() runs create, start and resume with the intent.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** Prints the stand-in map's type, its markers and the info window shown. */
    static void printMap(TerremotoMainActivity main) {
        // The map is reached through a callback passed to e(...) on the fragment inside
        // mapContainer.
        Fragment events = main.getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        ((h_2) events.getChildFragmentManager().findFragmentById(R.id.mapContainer)).e(map -> {
            System.out.println("map type " + map.i() + ", markers:");
            for (g_2 marker : map.getMarkers())
                System.out.println("   " + marker.getTitle() + " at " + marker.getPosition());
            System.out.println("info window:");
            if (map.getInfoWindowView() != null)
                print(map.getInfoWindowView(), "   ");
        });
        // Idling the main looper here runs the printing callback before this method returns, if
        // the callback was queued on that looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, or 3 seconds pass. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round idles and then sleeps 50 ms, so 60 rounds cap the wait near 3 s. A condition
        // that never holds, as in waitFor(() -> false), always takes the whole time.
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // This last idle runs even when the condition held at once, so waitFor(() -> true) amounts
        // to a single idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints the visible texts of a view tree; a list prints every row, bound one by one. */
    public static void print(View view, String indent) {
        // An invisible view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // CompoundButton extends TextView, so it has to be tested first; otherwise switches and
        // check boxes would print without their state.
        if (view instanceof CompoundButton) {
            System.out.println(indent + (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + ((CompoundButton) view).getText());
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0)
                System.out.println(indent + text);
        } else if (view instanceof WebView) {
            System.out.println(indent + "[page] " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
            RecyclerView list = (RecyclerView) view;
            RecyclerView.Adapter adapter = list.getAdapter();
            // Every adapter item gets a fresh holder that is bound and printed, so rows that were
            // never laid out are included.
            for (int i = 0; i < adapter.getItemCount(); i++) {
                RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                System.out.println(indent + "-- row " + i);
                print(holder.itemView, indent + "   ");
            }
        } else if (view instanceof AdapterView && ((AdapterView<?>) view).getSelectedView() != null) {
            // A spinner or other AdapterView prints only its selected view, prefixed with the
            // class name.
            print(((AdapterView<?>) view).getSelectedView(), indent + "[" + view.getClass().getSimpleName() + "] ");
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                print(group.getChildAt(i), indent);
        }
    }
}
