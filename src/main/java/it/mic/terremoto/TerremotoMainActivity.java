/*
 * Main screen. On create it loads the settings into the static AppSettings state, sets up the
 * notification channels and the push token, and then wires the zone and source spinners, the list,
 * map and stats buttons, and the search box. Changing the zone or the source saves the choice to
 * preferences and calls searchEvents, which gives a catalogue URL and a cache key to
 * EventListLoader. setAdapter takes a new list and passes it to the list and map fragments. A
 * notification tap sets pendingEventId and, if known, the source, and the event is opened once a
 * list is shown.
 */
package it.mic.terremoto;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;

import app.adapters.EntryListAdapter;
import app.adapters.EventListLoader;
import app.adapters.QuakeListAdapter;
import app.adapters.ResizingTextAdapter;
import app.ads.AdTargeting;
import app.events.ui.EventListFragment;
import app.form.AppSettings;
import app.map.EventMapFragment;
import app.push.ChannelManagerApi26;
import app.push.PushRegistration;
import app.quake.EarthquakeStatsFragment;
import app.weather.Earthquake;
import it.mic.terremoto.impostazioni.ImpostazioniActivity;
import it.mic.terremoto.info.InfoActivity;
import it.mic.terremoto.news.ListaNotizieActivity;

/**
 * Schermata principale: lista eventi, mappa e statistiche, con zona, fonte e ricerca nella toolbar.
 */
public class TerremotoMainActivity extends AppCompatActivity {

    /**
     * This is static and set in onCreate, and the other methods here read it only after that.
     */
    public static SharedPreferences preferences = null;
    public static AdTargeting adTargeting = null;
    /**
     * Holds the latest text of the search box, kept even when no list exists yet.
     */
    public static String searchQuery = "";

    /**
     * Null until setAdapter runs; while it is null, showPendingEvent starts a search instead of
     * showing a list.
     */
    public QuakeListAdapter eventsAdapter = null;

    /**
     * The same list and map instances are reused at every switch, so setAdapter can reach them
     * even while another fragment fills the frame.
     */
    private final EventListFragment listFragment = new EventListFragment();
    private final EventMapFragment mapFragment = new EventMapFragment();
    private EntryListAdapter zoneAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the static preferences and AppSettings are filled before
        // any restored fragment is created.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        AppSettings.load(this, preferences, true);
        adTargeting = new AdTargeting();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Notification channels exist only from API 26, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ChannelManagerApi26.createChannels(this);
        // A token is saved only when none is stored yet.
        if (preferences.getString("push_token", null) == null)
            PushRegistration.saveToken(preferences);
        // This is read before the spinners are built, so a source taken from the notification
        // becomes their initial selection.
        readNotification(getIntent());

        Spinner zoneSpinner = findViewById(R.id.spinnerZone);
        zoneAdapter = new EntryListAdapter(this, R.layout.name_adapter_short, AppSettings.zoneList);
        zoneSpinner.setAdapter(zoneAdapter);
        zoneSpinner.setSelection(AppSettings.selectedZone);
        zoneSpinner.setOnItemSelectedListener(new SpinnerListener() {
            @Override
            void onSelected(int position) {
                // A spinner also reports its selection once on layout; returning when nothing has
                // changed avoids a needless save and search.
                if (position == AppSettings.selectedZone)
                    return;
                AppSettings.selectedZone = position;
                // The position is stored as a string: position 3 becomes "3".
                preferences.edit().putString("pref_zonaluogo", "" + position).apply();
                // false lets a catalogue downloaded less than 10 minutes ago be reused.
                searchEvents(false);
            }
        });

        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < AppSettings.getSourceCount(); i++)
            titles.add(AppSettings.getSource(i).title);
        Spinner sourceSpinner = findViewById(R.id.spinnerSource);
        sourceSpinner.setAdapter(new ResizingTextAdapter(this, R.layout.name_adapter_noimg, titles));
        sourceSpinner.setSelection(AppSettings.source);
        sourceSpinner.setOnItemSelectedListener(new SpinnerListener() {
            @Override
            void onSelected(int position) {
                if (position == AppSettings.source)
                    return;
                AppSettings.source = position;
                preferences.edit().putString("pref_sorgente", "" + position).apply();
                // The stats screen holds the source in its arguments, so it is rebuilt for the new
                // source.
                if (getSupportFragmentManager().findFragmentById(R.id.contentFrame) instanceof EarthquakeStatsFragment)
                    showStats();
                searchEvents(false);
            }
        });

        findViewById(R.id.buttonList).setOnClickListener(v -> show(listFragment));
        findViewById(R.id.buttonMap).setOnClickListener(v -> show(mapFragment));
        findViewById(R.id.buttonStats).setOnClickListener(v -> showStats());
        // The list is the first content shown on every create.
        show(listFragment);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readNotification(intent);
        // Only a tap that carries an event id switches to the list and forces a download; the
        // source spinner is updated first, since readNotification may have changed the source.
        if (AppSettings.pendingEventId != null) {
            ((Spinner) findViewById(R.id.spinnerSource)).setSelection(AppSettings.source);
            show(listFragment);
            searchEvents(true);
        }
    }

    /**
     * Il tocco su una notifica: l'evento da aprire e la sua fonte, se nota.
     */
    private void readNotification(Intent intent) {
        // This is overwritten on every intent, so an intent without the extra clears any pending
        // event.
        AppSettings.pendingEventId = intent.getStringExtra("idevento");
        // Values above 0 are taken as 1-based source numbers, so 2 selects source index 1; any
        // other value leaves the current source.
        int source = AppSettings.getNotificationId(intent.getStringExtra("source"));
        if (source > 0) {
            AppSettings.source = source - 1;
            preferences.edit().putString("pref_sorgente", "" + AppSettings.source).apply();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Le impostazioni cambiate altrove vengono rilette e il catalogo richiesto di nuovo.
        if (AppSettings.changedKeys != null && !AppSettings.changedKeys.isEmpty()) {
            // The keys are cleared before reloading, so keys changed after this point are caught
            // on the next resume.
            AppSettings.changedKeys.clear();
            AppSettings.load(this, preferences, false);
            ((Spinner) findViewById(R.id.spinnerSource)).setSelection(AppSettings.source);
            // true skips the 10-minute reuse, so the new settings are fetched at once.
            searchEvents(true);
        }
        // Zone entries may have changed in the settings, so on every resume the spinner list is
        // redrawn and its selection is applied again.
        zoneAdapter.notifyDataSetChanged();
        ((Spinner) findViewById(R.id.spinnerZone)).setSelection(AppSettings.selectedZone);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submission to the SearchView default; filtering already
                // happens on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                searchQuery = query;
                if (eventsAdapter != null) {
                    // The adapter filters its own rows, and notifyDataSetChanged redraws them.
                    eventsAdapter.applyQuery(query);
                    eventsAdapter.notifyDataSetChanged();
                }
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_news) {
            startActivity(new Intent(this, ListaNotizieActivity.class));
        } else if (item.getItemId() == R.id.action_info) {
            startActivity(new Intent(this, InfoActivity.class));
        } else if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, ImpostazioniActivity.class));
        } else {
            // Any item not handled here goes to the default handling.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void show(Fragment fragment) {
        // replace removes whichever fragment holds contentFrame, and the kept list and map
        // instances are added back when shown again.
        getSupportFragmentManager().beginTransaction().replace(R.id.contentFrame, fragment).commit();
    }

    private void showStats() {
        EarthquakeStatsFragment stats = new EarthquakeStatsFragment();
        Bundle args = new Bundle();
        args.putInt("ARG_NUMERO_POSIZIONE", AppSettings.source);
        stats.setArguments(args);
        show(stats);
    }

    /**
     * Scarica il catalogo della fonte, dei giorni e della magnitudo scelti; entro 10 minuti
     * dall'ultimo scaricamento, se non richiesto dall'utente, mostra quello salvato.
     */
    public void searchEvents(boolean userStarted) {
        // The key joins source, days, minimum magnitude, zone code and priority: for example,
        // source 0, days 7, a magnitude printing as 2, and zone code IT with priority 100 give
        // catalogo_0_7_2_IT100.
        String catalogue = "catalogo_" + AppSettings.source + "_" + AppSettings.days + "_" + AppSettings.minMagnitude + "_" + AppSettings.getFilterSettings().code + AppSettings.getFilterSettings().priority;
        // Under this key the preferences hold a time in ms, read below as the last download of
        // this catalogue.
        String cacheKey = catalogue + "_millisecondi";
        boolean download = true;
        if (!userStarted) {
            // When nothing is stored the value is -1. Only a positive time less than 600000 ms (10
            // minutes) old turns the download off: a time stored 60000 ms ago skips it, while one
            // stored 700000 ms ago downloads.
            long millis = preferences.getLong(cacheKey, -1);
            if (millis > 0 && Calendar.getInstance().getTimeInMillis() - millis < 600000)
                download = false;
        }
        // The URL shares the source, days and magnitude with the key but not the zone, so every
        // zone of one source and period downloads the same file.
        String url = AppSettings.getEndpoints().catalogueUrl + AppSettings.getSource(AppSettings.source).folder
                + AppSettings.getSource(AppSettings.source).fileName + "_" + AppSettings.days + "_" + AppSettings.minMagnitude;
        new EventListLoader(this, download, cacheKey).execute(url, catalogue);
    }

    /**
     * Consegna il nuovo elenco alla lista e alla mappa.
     */
    public void setAdapter(QuakeListAdapter adapter) {
        eventsAdapter = adapter;
        // Ends the refresh indicator; refreshLayout is null until the list has built its view.
        if (listFragment.refreshLayout != null)
            listFragment.refreshLayout.setRefreshing(false);
        // This is skipped while the list has no view, as when another fragment holds the frame.
        if (listFragment.getView() != null)
            showPendingEvent(AppSettings.pendingEventId != null);
        // The map always receives the list and the pending id, even when it is not on screen.
        mapFragment.setEvents(adapter, AppSettings.pendingEventId);
    }

    /**
     * Mostra l'elenco nella lista e, se richiesto, apre l'evento in attesa (tocco su una notifica).
     */
    public void showPendingEvent(boolean pending) {
        // With no list yet a search starts instead, forced when an event is pending, and nothing
        // is opened now.
        if (eventsAdapter == null) {
            searchEvents(pending);
            return;
        }
        listFragment.showAdapter(eventsAdapter, AppSettings.listSortMode);
        if (pending)
            listFragment.openEventById(AppSettings.pendingEventId);
    }

    public void reportEvent(Earthquake quake) {
        // The [ID] placeholder is replaced by the event id: report?id=[ID] with id 123 becomes
        // report?id=123.
        String url = AppSettings.getEndpoints().reportUrl.replace("[ID]", quake.getId());
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Adapts OnItemSelectedListener to a single method, and does nothing when the selection is
     * cleared.
     */
    private abstract static class SpinnerListener implements AdapterView.OnItemSelectedListener {
        abstract void onSelected(int position);

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            onSelected(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
