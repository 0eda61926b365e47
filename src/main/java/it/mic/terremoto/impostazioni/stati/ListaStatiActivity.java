/*
 * Shows every country that has a flag drawable, lets the user pick the ones to use as zones, and
 * saves the choice when the screen closes. onCreate reads which country is the current location
 * zone, then loadStates fills stati with the fixed zones followed by the countries, with selected
 * ones first. StatesAdapter gets that same list, so onBackPressed reads the selected flags from
 * the same objects. onBackPressed then rebuilds AppSettings.selectedStates and
 * AppSettings.zoneList, stores them in the preferences, and moves or resets pref_zonaluogo so it
 * still points at the same country.
 */
package it.mic.terremoto.impostazioni.stati;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import it.mic.terremoto.R;

import app.form.AppSettings;

import app.model.FilterSettings;
import states.StatesAdapter;

import json.StatesSerializer;

public class ListaStatiActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate from the default preferences; it is public and static, so every
     * instance shares it and other classes can read it.
     */
    public static SharedPreferences prefs = null;
    private FilterSettings zonaLuogo = null;    //Stato salvato in pref_zonaluogo.
    /**
     * Fixed zones come first, followed by countries with priority 100; the object is never
     * replaced, only filled.
     */
    private final ArrayList<FilterSettings> stati = new ArrayList<>();

    /**
     * Carica la lista di stati.
     */
    private void loadStates () {
        try {
            //Stati selezionati.
            HashMap<String,FilterSettings> names = new HashMap<>();
            // Maps each previously selected country code to its entry; on duplicate codes the
            // first entry wins.
            if (AppSettings.selectedStates!=null) {
                for (FilterSettings zone : AppSettings.selectedStates) {
                    if (!names.containsKey(zone.code)) {
                        names.put(zone.code, zone);
                    }
                }
            }

            //Stati ancora da selezionare.
            Locale[] locales = Locale.getAvailableLocales();
            HashMap<String,FilterSettings> output = new HashMap<>();
            String name, code;
            // Many locales share one country, so output is keyed by code and only the first locale
            // for each code is kept.
            for (Locale loc : locales) {
                name = loc.getDisplayCountry();
                code = loc.getCountry();
                if (name==null || code==null) {
                    continue;
                }

                name = name.trim();
                // Lowercasing makes the code match the saved codes and the drawable names.
                code = code.trim().toLowerCase();
                // Skips the home country, blank names, codes longer than two letters such as
                // numeric region codes, and the xa and xb codes.
                if (!output.containsKey(code) &&
                        !code.equals(AppSettings.homeCountry.code) &&
                        !name.isEmpty() &&
                        !code.isEmpty() &&
                        code.length()<=2 &&
                        !code.equals("xa") &&
                        !code.equals("xb")) {
                    FilterSettings currentZone = new FilterSettings();
                    if (names.containsKey(code)) {
                        FilterSettings zone = names.get(code);
                        if (zone!=null)
                            currentZone.selected = zone.selected;
                    }
                    // Priority 100 marks an entry as a country; onBackPressed uses it to tell
                    // countries apart from the fixed zones.
                    currentZone.priority = 100;
                    currentZone.code = code;
                    currentZone.name = name;
                    // For code fr this looks up drawable b_fr; getIdentifier returns 0 when no
                    // such resource exists.
                    currentZone.iconResId = getResources().getIdentifier(
                            "b_" + currentZone.code,
                            "drawable",
                            getPackageName());
                    // Countries without a flag drawable are dropped.
                    if (currentZone.iconResId>0)
                        output.put(code, currentZone);
                }
            }

            //Lista sugli stati.
            stati.addAll (output.values());

            //Ordina gli stati.
            Collections.sort(stati, new Comparator<FilterSettings>() {
                // Selected entries sort before unselected ones, then by name without regard to
                // case.
                @Override
                public int compare(FilterSettings o1, FilterSettings o2) {
                    if (o1.selected && !o2.selected) {
                        return -1;
                    } else if (!o1.selected && o2.selected) {
                        return 1;
                    }
                    //Ordine alfabetico.
                    return o1.name.compareToIgnoreCase(o2.name);
                }
            });

            //Aggiunge le zone predefinite in testa.
            stati.addAll(0, AppSettings.fixedZones);
        } catch (Exception e) {
            // On failure stati may be empty or only partly filled; the error is reported and a
            // short error message is shown.
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(getBaseContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Stays null if the rebuild below throws before a new list is assigned.
            AppSettings.selectedStates = null;
            //Ordina la lista di stati.
            int selectedZonaLuogo = -1;
            if (stati !=null) {
                // Re-sorted because the user may have toggled entries since loading. The fixed
                // zones stay in front, as in zoneList.
                Collections.sort(stati.subList(AppSettings.fixedZones.size(), stati.size()), new Comparator<FilterSettings>() {
                    @Override
                    public int compare(FilterSettings o1, FilterSettings o2) {
                        if (o1.selected && !o2.selected) {
                            return -1;
                        } else if (!o1.selected && o2.selected) {
                            return 1;
                        }
                        //Ordine alfabetico.
                        return o1.name.compareToIgnoreCase(o2.name);
                    }
                });

                //Filtri da usare potrebbero essere solo gli stati o tutta la lista contatenata con le zone.
                AppSettings.selectedStates = new ArrayList<>();
                // Counts the selected entries seen so far; at the entry matching zonaLuogo this
                // count becomes its new index.
                int index = 0;
                for (FilterSettings stato: stati) {
                    if (stato.selected) {
                        // Only countries are saved here; selected fixed zones still advance the
                        // index.
                        if (stato.priority==100) {
                            AppSettings.selectedStates.add(stato);
                            // Only the first matching code is taken.
                            if (selectedZonaLuogo==-1 && zonaLuogo!=null && zonaLuogo.code.equals(stato.code))
                                selectedZonaLuogo = index;
                        }
                        ++index;
                    }
                }
            }

            //Salva l'opzioni attuali.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (selectedZonaLuogo>=0) {
                // The stored index only moves when the current zone is already a country; if a
                // fixed zone is in use it stays as it is.
                if (AppSettings.selectedZone>=AppSettings.fixedZones.size()) {
                    // Saved as a string because onCreate reads it back with Integer.parseInt.
                    prefs.edit().putString("pref_zonaluogo", "" + selectedZonaLuogo).apply();
                    AppSettings.selectedZone = selectedZonaLuogo;
                }
            } else if (zonaLuogo!=null) {
                // The country in use was removed: the first zone takes its place and the list follows.
                prefs.edit().putString("pref_zonaluogo", "0").apply();
                AppSettings.selectedZone = 0;
                // changedKeys is created on first use; the key records that the location zone
                // changed.
                if (AppSettings.changedKeys == null)
                    AppSettings.changedKeys = new ArrayList<>();
                AppSettings.changedKeys.add("pref_zonaluogo");
            }
            // An empty selection removes the key rather than saving an empty JSON list.
            if (AppSettings.selectedStates!=null && !AppSettings.selectedStates.isEmpty()) {
                StatesSerializer serial = new StatesSerializer();
                String json = serial.toJson(AppSettings.selectedStates);
                prefs.edit().putString("pref_lista_stati", json).apply();
            } else {
                prefs.edit().remove("pref_lista_stati").apply();
            }
            // The shared list is changed in place, so any code holding the same reference sees the
            // new contents.
            ArrayList<FilterSettings> zoneList = AppSettings.zoneList;
            zoneList.clear();
            zoneList.addAll(AppSettings.fixedZones);
            zoneList.addAll(AppSettings.selectedStates);
            // The separator must stay last, because onCreate's bound of zoneList.size()-1 leaves
            // it out.
            FilterSettings separator = new FilterSettings();
            //Separator.
            separator.priority = -1;
            zoneList.add(separator);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(getBaseContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
        // Runs even after an error, so the screen always closes.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The preferences and AppSettings are loaded before the layout so that fixedZones and
        // zoneList are ready for the code below.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        AppSettings.load(this, prefs,false);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stati);

        //Toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitleTextColor(Color.WHITE);
            toolbar.setSubtitle(getResources().getString(R.string.str_impostaquali) + " " +
                    getResources().getString(R.string.tipo_zona_stati));
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The up arrow goes through onBackPressed, so the same saving happens as with
                    // the back key.
                    onBackPressed();
                }
            });
        }

        //RecyclerView con un layout.
        RecyclerView recyclerView = findViewById(R.id.stati);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        //Stato per la zona di localizzazione.
        try {
            // The preference is missing on first use, which gives 0; a value that cannot be parsed
            // is recorded and leaves zonaLuogo null.
            int defaultZoneIndex = Integer.parseInt(prefs.getString("pref_zonaluogo", "0"));
            // With 3 fixed zones and a zoneList of size 6 (3 fixed zones, 2 countries and the
            // separator), only indices 3 and 4 pass.
            if (defaultZoneIndex>=AppSettings.fixedZones.size() && defaultZoneIndex<AppSettings.zoneList.size()-1) {
                //Stato scelto come zona, escluse le zone fisse e il separatore.
                zonaLuogo = AppSettings.zoneList.get(defaultZoneIndex);
            }
        } catch (Exception e) {
            //Errore.
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // stati is filled before the adapter receives it.
        loadStates();
        StatesAdapter adapter = new StatesAdapter(stati);
        recyclerView.setAdapter(adapter);
    }
}
