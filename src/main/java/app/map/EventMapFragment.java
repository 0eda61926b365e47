/*
 * Shows earthquakes from the main activity's list adapter as clustered markers on a map hosted in
 * a child map fragment, with navigation, overlay and clustering buttons. Once the map callback a()
 * delivers the map, it applies map type, overlays and location controls, then pulls events through
 * setEvents, which discards the old cluster manager's items and has loadEvents build a new
 * manager, renderer and one EventMarker per marker row. The markers are linked into a
 * previous/next chain in list order, and the first, last, next and previous buttons walk that
 * chain through selectEvent. Selection is resolved from selectedEventId, a pending id that
 * loadEvents and focusEvent consume and reset to null. The overlay layers are built lazily from
 * raw resources and re-toggled on resume against the layer flags recorded last time.
 */
package app.map;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.adapters.QuakeListAdapter;
import app.form.AppSettings;
import app.util.CrashReporter;
import app.weather.Earthquake;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import e3.f_2;

import i1.e_2;
import i1.h_2;

import it.mic.terremoto.R;
import it.mic.terremoto.TerremotoMainActivity;
import it.mic.terremoto.dettaglio.DettaglioEventoActivity;
import it.mic.terremoto.impostazioni.ImpostazioniFaglieActivity;

import k1.g_2;
import k1.l_2;
import k1.m_2;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Classe che gestisce la visualizzazione della LIVE MAP
 */

public class EventMapFragment extends Fragment implements e_2 {

    /**
     * Its visibility is set in a() from the location permission result; its click handler prefers
     * the stored preference position and falls back to the last known device location.
     */
    private ImageButton locationButton;
    /**
     * Its image always mirrors AppSettings.mapClustering, both at view creation and after each
     * toggle.
     */
    private ImageButton clusteringButton;

    /**
     * Created in onCreateView and installed on every new cluster manager built by loadEvents, so
     * one adapter instance serves all reloads.
     */
    private InfoWindowAdapter infoAdapter;

    /**
     * Null until the a() callback delivers it and again after onDestroy; setEvents,
     * refreshOverlays and focusEvent return early while it is null.
     */
    private i1.c_2 googleMap = null;
    /**
     * Created once and kept across view recreation; onCreateView only re-attaches it, and the
     * lifecycle overrides below forward to it.
     */
    private h_2 mapFragment = null;

    /**
     * Set by setEvents after the first successful load and cleared in onDestroy; a() asks the main
     * activity for events only while it is false.
     */
    private boolean eventsLoaded = false;

    /**
     * Current position in the marker chain; the next and previous buttons start from it, and
     * updateNavButtons enables buttons from its links.
     */
    private EventMarker selectedMarker = null;
    /**
     * Ends of the chain rebuilt by every loadEvents, used by the last and first buttons.
     */
    private EventMarker lastMarker = null;
    /**
     * Also used as the default selection when no id matches during a load.
     */
    private EventMarker firstMarker = null;
    /**
     * Pending id to select on the next load; set by the constructor, focusEvent or an info window
     * click, and nulled at the end of loadEvents and focusEvent so it applies once.
     */
    private String selectedEventId = null;

    /**
     * Zoom used for every programmatic camera move; starts at 9 and is refreshed by the map
     * listener registered in a(), by selectEvent and by info window clicks, so moving between
     * events keeps the user's zoom.
     */
    private float zoomLevel = 9f;

    // Stati precedenti dei livelli faglie per confronto
    private boolean lastLayerK = AppSettings.showPrimaryOverlay;
    /**
     * Captured from AppSettings when the fragment is constructed; refreshOverlays compares the
     * current settings with these and rewrites them after each pass, so a layer is touched only
     * when its flag changed.
     */
    private boolean lastLayerL = AppSettings.showSecondaryOverlay;
    private boolean lastLayerM = AppSettings.showTertiaryOverlay;
    private boolean lastLayerN = AppSettings.showQuaternaryOverlay;
    private boolean lastLayerO = AppSettings.showQuinaryOverlay;

    /**
     * Each overlay stays null until its setting is first enabled, then is reused rather than
     * rebuilt.
     */
    private f_2 primaryOverlay = null;
    private f_2 secondaryOverlay = null;
    private f_2 tertiaryOverlay = null;
    private f_2 quaternaryOverlay = null;
    private f_2 quinaryOverlay = null;

    /**
     * The four navigation buttons; updateNavButtons dereferences them without checks, so it relies
     * on onCreateView having run.
     */
    private ImageButton lastEventButton = null;
    private ImageButton nextEventButton = null;
    private ImageButton previousEventButton = null;
    private ImageButton firstEventButton = null;

    /**
     * Replaced on every loadEvents; clearClusters acts on the previous instance before the
     * replacement.
     */
    private y2.c_2<EventMarker> clusterManager = null;
    /**
     * Built together with the manager in loadEvents; the info window adapter uses it to map a map
     * marker back to its EventMarker.
     */
    private EventClusterRenderer clusterRenderer = null;

    private final ArrayList<m_2> shapes = new ArrayList<>();
    private final ArrayList<l_2> lines = new ArrayList<>();


    /**
     * Android re-creates fragments through a public no-argument constructor; in that case no event
     * is preselected.
     */
    public EventMapFragment() {
        // Costruttore
    }

    /**
     * Costruttore con un parametro: l'evento selezionato
     */
    public EventMapFragment(Earthquake event) {
        // Picked up by the first loadEvents as the selection when setEvents passes no eventId.
        selectedEventId = event.getId();
    }


    /**
     * Mostra sulla mappa un nuovo elenco di eventi.
     */
    public synchronized void setEvents(QuakeListAdapter data, String eventId) {

        // When the map is not ready, eventsLoaded stays false, so a() later pulls the adapter from
        // the main activity itself.
        if (googleMap == null || data == null) {
            return;
        }

        // Read before loadEvents resets selectedMarker, so the prior selection can be restored
        // when no other id is given.
        String previousSelectedEventId = null;

        if (selectedMarker != null) {
            previousSelectedEventId = selectedMarker.event.getId();
        }

        // Cancella le cache di Cluster Manager
        clearClusters();

        // Se è stato definito un eventId (marker selezionato), memorizza l'id per
        // gestirlo più tardi nel metodo loadEvents()
        loadEvents(data, eventId, previousSelectedEventId, AppSettings.mapClustering);
        // Runs after loadEvents so the button states reflect the new chain and selection.
        updateNavButtons();
        eventsLoaded = true;
    }


    /**
     * Carica i marker evento da AddaptereEventi alla mappa Google e se necessario
     * seleziona il marker corrispondente al parametro id
     */
    private synchronized void loadEvents(QuakeListAdapter data, String eventId, String previousSelectedEventId, boolean clustering) {

        // Cleared first so markers from the previous load cannot leak into the new chain or
        // selection.
        selectedMarker = null;
        lastMarker = null;
        firstMarker = null;

        // Cluster Manager
        clusterManager = new y2.c_2<>(getContext(), googleMap);

        // The new manager is handed to the map here and through s below, after the old one was
        // emptied by clearClusters.
        googleMap.p(clusterManager);
        googleMap.v(clusterManager);

        // Adapter delle info window sui marker
        clusterManager.i().k(infoAdapter);

        // Mappatura click singolo su marker: selezione evento per visualizzarlo in dettaglio
        clusterManager.m(new y2.c_2.f_2<EventMarker>() {
            @Override
            public boolean a(EventMarker eventMarker) {
                // Stored before selectEvent so showMarkerInfo and later navigation see the tapped
                // marker even if selectEvent returns early.
                selectedMarker = eventMarker;

                if (clusterRenderer != null) {
                    clusterRenderer.showMarkerInfo(eventMarker, eventMarker.event.getId());
                }

                // Seleziona il marker
                selectEvent(eventMarker);
                return false;
            }
        });

        // Mappatura click su cluster: zoom
        clusterManager.l(new y2.c_2.c_3<EventMarker>() {
            @Override
            public boolean a(y2.a_2<EventMarker> cluster) {
                // Centres on the cluster at the map's current zoom value, the same one read into
                // zoomLevel, plus 1.0, for example 9 becomes 10, so each tap narrows the cluster
                // by one step.
                googleMap.e(i1.b_2.b(cluster.getPosition(), googleMap.h().n + 1.0f));
                return true;
            }
        });

        googleMap.s(clusterManager);

        // Mappatura click su Info Window evento: apertura Dettaglio Evento
        clusterManager.n(new y2.c_2.g_2<EventMarker>() {
            @Override
            public void a(EventMarker eventMarker) {
                // Click su Info Window dettaglio evento, apre l'Activity DettaglioEvento
                // se l'evento contiene un link
                if (!eventMarker.event.getEventUrl().isEmpty()) {
                    // Saving the id and zoom here means that when events are reloaded after
                    // returning from the detail screen, loadEvents reselects this event at the
                    // same zoom.
                    selectedMarker = eventMarker;
                    selectedEventId = selectedMarker.event.getId();
                    zoomLevel = googleMap.h().n;

                    Intent intent = new Intent(getActivity(), DettaglioEventoActivity.class);
                    // The event object itself is the extra, so Earthquake must be Serializable or
                    // Parcelable for this putExtra overload to accept it.
                    intent.putExtra("EVENTO", eventMarker.event);
                    startActivity(intent);
                }
            }
        });

        // Created after the manager it renders and given the current clustering flag before it is
        // attached with o.
        clusterRenderer = new EventClusterRenderer(getContext(), googleMap, clusterManager);
        clusterRenderer.setClusteringEnabled(clustering);

        clusterManager.o(clusterRenderer);

        // Seleziona l'evento corrente (se presente), altrimenti quello selezionato prima
        if (eventId != null) {
            // Priority is an explicit eventId, then an already pending selectedEventId, then the
            // id of the marker selected before the reload.
            selectedEventId = eventId;
        } else if (selectedEventId == null) {
            selectedEventId = previousSelectedEventId;
        }

        // Analizza la lista messa a disposizione dall'adapter principale
        // Potrebbero esserci piu' elementi anche uguali alla selezione
        int currentIndex = 0;
        // Ensures only the first matching row becomes the selection when several rows share the
        // same id.
        boolean eventFound = false;
        // Last marker row seen, used to link consecutive marker rows even when other view types
        // sit between them.
        EventMarker previousMarker = null;

        // Rows are read in adapter order, which fixes the previous/next order of the navigation
        // chain.
        while (currentIndex < data.visibleItems.size()) {
            Earthquake event = data.visibleItems.get(currentIndex);

            // Per ogni evento della lista AddatterEventi, aggiunge i marker sulla mappa
            if (event.viewType == 1) {

                // Non-numeric coordinates throw NumberFormatException and abort the whole load.
                LatLng latLng = new LatLng(Float.parseFloat(event.getLatitude()), Float.parseFloat(event.getLongitude()));
                // Value "3.1" and type "Mw" give the title "3.1 Mw".
                String title = event.getMagnitudeInfo().value + " " + event.getMagnitudeInfo().type;
                EventMarker marker = new EventMarker(latLng, title);

                // Event, icon and magnitude are attached after construction; the renderer reads
                // icon and magnitude when it builds the map marker.
                marker.event = event;
                marker.icon = k1.b_2.c(event.getMarkerIcon());

                marker.magnitude = event.getMagnitudeInfo().value;
                // Added before linking, so the manager holds every marker whether or not it ends
                // up selected.
                clusterManager.c(marker);

                // Imposta il precedente
                if (previousMarker != null) {
                    // With rows A (type 1), a row of another type, B (type 1), A.nextEvent becomes
                    // B and B.previousEvent becomes A.
                    marker.previousEvent = previousMarker;
                    previousMarker.nextEvent = marker;
                }

                // Selezione marker per id
                if (!eventFound && selectedEventId != null && event.getId().equals(selectedEventId)) {
                    // Evento trovato
                    selectedMarker = marker;
                    // Later rows with the same id are ignored by the eventFound test above.
                    eventFound = true;
                }

                // Overwritten on each marker row, so after the loop it is the final marker row.
                lastMarker = marker;

                // Set only on the first marker row and never overwritten afterwards.
                if (firstMarker == null) {
                    firstMarker = marker;
                }

                // Kept only for marker rows, so skipped rows do not break the chain.
                previousMarker = marker;
            }

            currentIndex++;
        }

        // Called once after all markers are added, matching the e then f sequence in
        // clearClusters.
        clusterManager.f();

        // Clearing selectedEventId too prevents a stale id from being reused when the event is no
        // longer in the list.
        if (!eventFound) {
            // Evento non trovato -> azzerata selezione e id
            selectedMarker = null;
            selectedEventId = null;
        }

        if (selectedMarker != null) {
            // A newly requested event goes through f with a completion callback; a restored
            // selection uses l and shows the info window immediately.
            if (eventId != null) {
                // Nuovo evento selezionato
                // Mostra l'InfoWindow al completamento dell'animazione di zoom
                i1.a_2 update = i1.b_2.b(selectedMarker.getPosition(), zoomLevel);
                // The info window is shown from onFinish, after this call completes; onCancel
                // leaves it hidden.
                googleMap.f(update, new i1.c_2.a_2() {
                    @Override
                    public void onFinish() {

                        // Mostra l'info window solo se disponibile il cluster renderer
                        try {
                            // Both fields are re-checked inside the callback because another
                            // reload or onDestroy may have changed them before it runs.
                            if (clusterRenderer != null && selectedMarker != null) {
                                clusterRenderer.showMarkerInfo(selectedMarker, selectedEventId);
                            }
                        }catch (Exception ex) {
                            // Any failure in showing the info window is reported rather than
                            // propagated out of the map callback.
                            CrashReporter.reportException(ex);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            } else {
                // Evento selezionato previamente, nessun cambio di focus rispetto
                // alla selezione precedente
                googleMap.l(i1.b_2.b(selectedMarker.getPosition(), zoomLevel));
                // Safe to dereference here because the renderer was created earlier in this same
                // call.
                clusterRenderer.showMarkerInfo(selectedMarker, selectedEventId);
            }

        } else if (firstMarker != null) {
            // Nessun evento selezionato, visualizza il primo
            i1.a_2 update = i1.b_2.b(firstMarker.getPosition(), zoomLevel);
            // With nothing matched, the view moves to the first marker in list order and opens its
            // info window when onFinish runs.
            googleMap.f(update, new i1.c_2.a_2() {
                @Override
                public void onFinish() {
                    // Mostra l'info window solo se disponibile il cluster renderer
                    try {
                        if (clusterRenderer != null && firstMarker != null) {
                            clusterRenderer.showMarkerInfo(firstMarker, firstMarker.event.getId());
                        }
                    }catch (Exception ex) {
                        CrashReporter.reportException(ex);
                    }
                }

                @Override
                public void onCancel() {

                }
            });
            // Making the first marker the selection lets the next button work right after a load
            // with no match.
            selectedMarker = firstMarker;
        }

        // The pending id is consumed by this load in every branch, so it applies only once.
        selectedEventId = null;
    }


    /**
     * Cancella tutti i marker della mappa
     */
    private void clearClusters() {

        // Only the current manager is emptied; before the first load there is nothing to clear.
        if (clusterManager != null) {
            // e is followed by f, the same order loadEvents uses after adding markers.
            clusterManager.e();
            clusterManager.f();
        }
    }

    /**
     * Classe che crea le finestre informazioni (Info windows) per un evento selezionato
     */
    class InfoWindowAdapter implements i1.c_2.b_2 {

        /**
         * A single view inflated once and reused for every marker; each call to c overwrites every
         * field it shows, so no text from a previous event remains.
         */
        @NonNull
        private final View infoWindowView;

        public InfoWindowAdapter() {

            // Needs the activity, so the adapter can only be built once the fragment is attached,
            // which is why onCreateView creates it.
            infoWindowView = getActivity().getLayoutInflater().inflate(R.layout.mappa_info_window_dettaglio, null);
        }


        @Override
        public View c(g_2 marker) {

            // For a null marker the view is returned untouched, still holding whatever the last
            // event filled in.
            if (marker == null) {
                return infoWindowView;
            }

            // Translates the map marker back to its EventMarker through the renderer; a marker it
            // does not know returns the view unchanged.
            EventMarker eventMarker = clusterRenderer.G(marker);

            if (eventMarker == null) {
                return infoWindowView;
            }

            Earthquake event = eventMarker.event;

            TextView infoWindowDescrizione = infoWindowView.findViewById(R.id.info_window_desc);
            infoWindowDescrizione.setText(event.getDescription());

            TextView txtInfoWindowRegione = infoWindowView.findViewById(R.id.info_window_regione);

            if (txtInfoWindowRegione != null) {
                // An empty or null region hides the row completely instead of leaving a blank
                // line.
                if (event.getRegion() == null || event.getRegion().length() == 0) {
                    txtInfoWindowRegione.setText("");
                    txtInfoWindowRegione.setVisibility(View.GONE);
                } else {
                    txtInfoWindowRegione.setText(event.getRegion());
                    txtInfoWindowRegione.setVisibility(View.VISIBLE);
                }
            }

            TextView infoWindowLuogo = infoWindowView.findViewById(R.id.info_window_luogo);
            infoWindowLuogo.setText(event.getPlaceName());

            final TextView infoWindowMagnitudo = infoWindowView.findViewById(R.id.info_window_magnitudo);
            infoWindowMagnitudo.setText(event.getMagnitudeInfo().valueText);
            infoWindowMagnitudo.setTextColor(event.getColor());

            TextView infoWindowMagnitudoDescrizione = infoWindowView.findViewById(R.id.info_window_magnitudo_descrizione);
            infoWindowMagnitudoDescrizione.setText(event.getMagnitudeInfo().type);

            final TextView infoWindowUnitaMisura = infoWindowView.findViewById(R.id.info_window_unita_misura);
            // The unit label comes from the global settings, not from the event.
            infoWindowUnitaMisura.setText(AppSettings.distanceUnit);

            final TextView infoWindowDistanza = infoWindowView.findViewById(R.id.info_window_distanza);
            infoWindowDistanza.setText(event.getDepthText());
            infoWindowDistanza.setTextColor(event.getDisplayColor());

            TextView txtInfoWindowDataOra = infoWindowView.findViewById(R.id.info_window_data_ora);
            txtInfoWindowDataOra.setText(event.getDisplayDate());

            LinearLayout kilometroLayout = infoWindowView.findViewById(R.id.info_window_km_layout);
            final TextView distanzaKm = infoWindowView.findViewById(R.id.info_window_km);
            final TextView unitaMisuraKm = infoWindowView.findViewById(R.id.info_window_km_um);

            // Se abilitata e se è disponibile una posizione mostra la distanza in km
            if (AppSettings.locationEnabled && AppSettings.deviceLocation != null) {
                unitaMisuraKm.setText(AppSettings.distanceUnit);
                distanzaKm.setText(String.valueOf(event.getDistanceKm()));

                // Distances under 100 get the highlight colour, so 42 is highlighted and 150 stays
                // black.
                if (event.getDistanceKm() < 100) {
                    distanzaKm.setTextColor(Color.parseColor("#C90303"));
                } else {
                    distanzaKm.setTextColor(Color.BLACK);
                }

                kilometroLayout.setVisibility(View.VISIBLE);
            } else {
                // Altrimenti nasconde l'elemento distanza in km
                distanzaKm.setText("");
                kilometroLayout.setVisibility(View.GONE);
            }

            ImageView autoImage = infoWindowView.findViewById(R.id.info_window_tipo_rilievo_auto);
            ImageView manualeImage = infoWindowView.findViewById(R.id.info_window_tipo_rilievo_manuale);

            // The mode must not be null, because a switch on a null String throws
            // NullPointerException; "a" shows the automatic icon, "m" the manual one, anything
            // else hides both.
            switch (event.getMode()) {
                case "a":
                    autoImage.setVisibility(View.VISIBLE);
                    manualeImage.setVisibility(View.GONE);
                    break;
                case "m":
                    autoImage.setVisibility(View.GONE);
                    manualeImage.setVisibility(View.VISIBLE);
                    break;
                default:
                    autoImage.setVisibility(View.GONE);
                    manualeImage.setVisibility(View.GONE);
            }

            return infoWindowView;
        }

        @Override
        public View h(g_2 marker) {
            return null;
        }
    }


    /**
     * Ritorna il tipo di mappa selezionato nelle impostazioni
     */
    private int getMapType() {
        // Maps the stored setting to the value passed to the map: 0 gives 1, 1 gives 4, and any
        // other value, including 2, gives 3.
        int mapType = 0;

        switch (AppSettings.mapType) {
            case 0:
                mapType = 1;
                break;
            case 1:
                mapType = 4;
                break;
            default:
                mapType = 3;
                break;
        }

        return mapType;
    }


    private int cycleMapType() {
        // Cycles the stored setting 0, 1, 2, 0; for example 2 becomes 0, which getMapType turns
        // into 1.
        AppSettings.mapType = ((AppSettings.mapType + 1) % 3);
        return getMapType();
    }


    /**
     * imposta il centro della mappa sull'evento selezionato
     */
    private synchronized void selectEvent(final EventMarker marker) {

        // Reached with null when the next or previous button is pressed at an end of the chain, or
        // the first or last button before any load.
        if (marker == null) {
            return;
        }

        selectedMarker = marker;
        // Reads the current zoom so the view moves to the marker without changing the user's zoom.
        zoomLevel = googleMap.h().n;

        i1.a_2 update = i1.b_2.b(selectedMarker.getPosition(), zoomLevel);

        // The info window opens in onFinish, so it appears only after this call completes and not
        // on cancel.
        googleMap.f(update, new i1.c_2.a_2() {
            @Override
            public void onFinish() {
                // Mostra l'info window quando l'animazione è completata

                // Mostra l'info window solo se disponibile il cluster renderer
                if (clusterRenderer != null && selectedMarker != null) {
                    // Uses the marker's own id, not selectedEventId, which may already have been
                    // cleared.
                    clusterRenderer.showMarkerInfo(selectedMarker, selectedMarker.event.getId());
                }
            }

            @Override
            public void onCancel() {

            }
        });

        // Refreshed after every selection change so the buttons match the new position in the
        // chain.
        updateNavButtons();
    }


    /**
     * La mappa Google è pronta!
     */
    @Override
    public synchronized void a(i1.c_2 googleMap) {

        // A null map is reported and leaves the previous map field and state untouched.
        if (googleMap == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("MappaEventiFragment:onMapReady: googleMap NULL"));
            return;
        }else {
            this.googleMap = googleMap;
        }

        // The type is reapplied only when it differs from the setting.
        if (googleMap.i() != getMapType()) {
            this.googleMap.n(getMapType());
        }

        // Builds every enabled overlay; the lastLayer snapshot is not changed here, so
        // refreshOverlays still compares against the values recorded at construction or at its
        // previous run.
        showOverlays();

        // Keeps zoomLevel in step with the map, so later reloads and jumps reuse the user's zoom.
        this.googleMap.q(new i1.c_2.d_2() {
            @Override
            public void a() {
                zoomLevel = EventMapFragment.this.googleMap.h().n;
            }
        });

        // Either fine or coarse permission is enough to take the branch that shows the location
        // button.
        if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            this.googleMap.o(false);
            this.googleMap.k().b(false);
            locationButton.setVisibility(View.GONE);

        } else {
            this.googleMap.o(true);
            this.googleMap.k().b(false);
            locationButton.setVisibility(View.VISIBLE);
        }

        this.googleMap.k().c(true);
        this.googleMap.k().a(false);

        // Se gli eventi non sono ancora stati caricati, li recupera dalla main activity
        if (!eventsLoaded) {
            TerremotoMainActivity mainActivity = (TerremotoMainActivity) getActivity();

            if (mainActivity != null) {
                // AddatforeEventi già disponibile in memoria
                if (mainActivity.eventsAdapter != null) {
                    // A null eventId lets loadEvents fall back to the pending or previous
                    // selection.
                    this.setEvents(mainActivity.eventsAdapter, null);
                } else {
                    // AddatforeEventi nullo, richiede il caricamento degli eventi
                    mainActivity.searchEvents(false);
                }
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.mappa_eventi, container, false);

        // Built before the map exists; it is installed on each cluster manager later.
        infoAdapter = new InfoWindowAdapter();

        // Reusing the existing map fragment keeps it across view recreation instead of creating a
        // new map each time.
        if (mapFragment == null) {
            mapFragment = h_2.f();
        }

        getChildFragmentManager().beginTransaction().replace(R.id.mapContainer, mapFragment).commit();

        // Bottoni
        locationButton = rootView.findViewById(R.id.btnLocation);
        ImageButton mapTypeButton = rootView.findViewById(R.id.btnMapType);
        ImageButton faultButton = rootView.findViewById(R.id.btnLayers);
        clusteringButton = rootView.findViewById(R.id.btnClustering);

        if (AppSettings.mapClustering) {
            clusteringButton.setImageResource(R.drawable.clustering_on);
        } else {
            clusteringButton.setImageResource(R.drawable.clustering_off);
        }

        lastEventButton = rootView.findViewById(R.id.btnLastEvent);
        nextEventButton = rootView.findViewById(R.id.btnNextEvent);
        previousEventButton = rootView.findViewById(R.id.btnPreviousEvent);
        firstEventButton = rootView.findViewById(R.id.btnFirstEvent);


        // Location Button
        locationButton.setOnClickListener(new View.OnClickListener() {
            // Moves without changing zoom, using the a factory on the LatLng alone.
            private void moveTo(Double latitude, Double longitude) {
                i1.a_2 update = i1.b_2.a(new LatLng(latitude, longitude));
                googleMap.e(update);
            }

            @Override
            public void onClick(View view) {
                // Controlla le impostazioni per sapere se esiste una posizione preferita
                String latitude = TerremotoMainActivity.preferences.getString("pref_posizione_lat", null);
                String longitude = TerremotoMainActivity.preferences.getString("pref_posizione_lon", null);

                if (latitude != null && longitude != null) {
                    moveTo(Double.parseDouble(latitude), Double.parseDouble(longitude));
                } else {
                    // Se non esiste una posizione memorizzata, richiede la posizione
                    // all'ultima posizione conosciuta
                    h1.b_2 mFusedLocationClient = h1.f_2.a(getActivity());

                    if (mFusedLocationClient != null &&
                            ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                             (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))) {
                        mFusedLocationClient.o().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                // A null location, meaning none is known yet, leaves both the
                                // preferences and the map unchanged.
                                if (location != null) {
                                    // Memorizza automaticamente la posizione
                                    TerremotoMainActivity.preferences.edit()
                                            .putString("pref_posizione_lat", String.valueOf(location.getLatitude()))
                                            .putString("pref_posizione_lon", String.valueOf(location.getLongitude()))
                                            .apply();
                                    // Because the position was just saved, later clicks take the
                                    // stored-position branch and do not query the device again.
                                    moveTo(location.getLatitude(), location.getLongitude());
                                }
                            }
                        });
                    }
                }
            }
        });

        // Bottone cambia tipo di mappa
        mapTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Ignored until the map exists; the new setting is written back as a string under
                // the same index used by getMapType.
                if (googleMap != null) {
                    googleMap.n(cycleMapType());
                    TerremotoMainActivity.preferences.edit().putString("pref_tipo_mappa", "" + AppSettings.mapType).apply();
                }
            }
        });


        // Bottone visualizza faglie
        faultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ImpostazioniFaglieActivity.class);
                startActivity(intent);
            }
        });

        // ClusteringBotton
        clusteringButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored until the first load has created the manager and renderer.
                if (clusterRenderer == null || clusterManager == null) {
                    return;
                }

                // The flag is toggled globally, persisted, and pushed into the renderer, so it
                // also applies to the next loadEvents.
                AppSettings.mapClustering = !AppSettings.mapClustering;

                if (AppSettings.mapClustering) {
                    clusteringButton.setImageResource(R.drawable.clustering_on);

                } else {
                    clusteringButton.setImageResource(R.drawable.clustering_off);

                }

                TerremotoMainActivity.preferences.edit().putBoolean("pref_mappa_clustering", AppSettings.mapClustering).apply();
                clusterRenderer.setClusteringEnabled(AppSettings.mapClustering);

                if (selectedMarker != null) {
                    // p is called with the selected marker before f, so the current selection is
                    // handed to the manager before the re-run.
                    clusterManager.p(selectedMarker);
                }

                clusterManager.f();
            }
        });


        // LastEventButton
        lastEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the chain end from the latest load; null before any load, which selectEvent
                // ignores.
                selectEvent(lastMarker);
            }
        });

        // NextEventButton
        nextEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no selection there is no position in the chain to move from.
                if (selectedMarker == null) {
                    return;
                }

                // At the end of the chain nextEvent is null and selectEvent does nothing.
                selectEvent(selectedMarker.nextEvent);
            }
        });

        // PreviousEventButton
        previousEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (selectedMarker == null) {
                    return;
                }

                // At the start of the chain previousEvent is null and selectEvent does nothing.
                selectEvent(selectedMarker.previousEvent);
            }
        });

        // firstEventButton
        firstEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the chain start from the latest load; null before any load, which
                // selectEvent ignores.
                selectEvent(firstMarker);
            }
        });

        return rootView;
    }

    /**
     * Aggiorna lo stato dei bottoni per la navigazione della mappa
     */
    private synchronized void updateNavButtons() {

        // All four are enabled first, then disabled case by case, so each call fully recomputes
        // the state.
        this.nextEventButton.setEnabled(true);
        this.previousEventButton.setEnabled(true);
        this.lastEventButton.setEnabled(true);
        this.firstEventButton.setEnabled(true);

        // Counts the manager's markers, the same collection focusEvent scans; with zero or one
        // marker all four buttons are disabled.
        if (clusterManager.g().a().size() <= 1) {
            // Al massimo un evento, forza lo stato disabilitato dei bottoni
            this.lastEventButton.setEnabled(false);
            this.firstEventButton.setEnabled(false);
            this.nextEventButton.setEnabled(false);
            this.previousEventButton.setEnabled(false);
        } else {

            // With several markers but no selection, only the first and last buttons stay enabled.
            if (selectedMarker == null) {
                this.nextEventButton.setEnabled(false);
                this.previousEventButton.setEnabled(false);
            } else {
                // For the first of three markers, previous and first are disabled while next and
                // last stay enabled.
                if (selectedMarker.previousEvent == null) {
                    // Non esiste il precedente
                    this.previousEventButton.setEnabled(false);
                    this.firstEventButton.setEnabled(false);
                }

                if (selectedMarker.nextEvent == null) {
                    // Non esiste il successivo
                    this.nextEventButton.setEnabled(false);
                    this.lastEventButton.setEnabled(false);
                }
            }
        }
    }


    @Override
    public void onDestroy() {
        // Clears markers before the map is released, while the manager still points at it.
        clearClusters();

        selectedMarker = null;
        firstMarker = null;
        selectedEventId = "";
        // Reset so that a new map ready callback reloads events from the main activity.
        eventsLoaded = false;

        if (googleMap != null) {
            googleMap.g();
            googleMap = null;
        }

        // The child map fragment receives the destroy call before this fragment's own.
        mapFragment.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Forwarded after super, so the child map fragment also releases memory.
        mapFragment.onLowMemory();
    }

    @Override
    public void onPause() {
        // The child is paused before this fragment, the reverse order of onResume.
        mapFragment.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapFragment.onResume();

        // The first resume requests the map with e(this), which leads to a(); later resumes
        // re-apply overlay settings, for example after returning from the fault-layer screen
        // opened by faultButton.
        if (googleMap == null) {
            mapFragment.e(this);
        } else {
            refreshOverlays();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Start and stop are forwarded in the same order as resume and pause.
        mapFragment.onStart();
    }

    @Override
    public void onStop() {
        mapFragment.onStop();
        super.onStop();
    }


    /**
     * Aggiunge i livelli faglie (layer) alla LIVE MAP
     */
    private void showOverlays() {
        // For each enabled layer, a new overlay is built from its raw resource and f is called; an
        // existing one is reattached with d and f is called only when b reports false.
        try {
            Context context = getContext();

            // Without a context the raw resources cannot be read, so nothing is built.
            if (context == null) {
                return;
            }

            if (AppSettings.showPrimaryOverlay) {
                if (primaryOverlay == null) {
                    primaryOverlay = new f_2(googleMap, R.raw.primary_zones, context);
                    primaryOverlay.f();
                } else {
                    primaryOverlay.d(googleMap);

                    if (!primaryOverlay.b()) {
                        // Layer primario disabilitato, attiva.
                        primaryOverlay.f();
                    }
                }
            }

            // The secondary layer is used only when the primary one is off: with both settings
            // true, only the primary layer is built.
            if (AppSettings.showSecondaryOverlay) {
                // All zones
                if (!AppSettings.showPrimaryOverlay) {
                    if (secondaryOverlay == null) {
                        secondaryOverlay = new f_2(googleMap, R.raw.all_zones, context);
                        secondaryOverlay.f();
                    } else {
                        secondaryOverlay.d(googleMap);

                        if (!secondaryOverlay.b()) {
                            // All Zones disabilitato, attiva.
                            secondaryOverlay.f();
                        }
                    }
                }
            }

            // Red Zones
            if (AppSettings.showTertiaryOverlay) {
                if (tertiaryOverlay == null) {
                    tertiaryOverlay = new f_2(googleMap, R.raw.red_hot_zones, context);
                    tertiaryOverlay.f();
                } else {
                    tertiaryOverlay.d(googleMap);

                    if (!tertiaryOverlay.b()) {
                        // Red Zones disabilitato, attiva.
                        tertiaryOverlay.f();
                    }
                }
            }

            // Countour
            if (AppSettings.showQuaternaryOverlay) {
                if (quaternaryOverlay == null) {
                    quaternaryOverlay = new f_2(googleMap, R.raw.contours, context);
                    quaternaryOverlay.f();
                } else {
                    quaternaryOverlay.d(googleMap);

                    if (!quaternaryOverlay.b()) {
                        // Contour disabilitato, attiva.
                        quaternaryOverlay.f();
                    }
                }
            }

            // Looking iNTO EArthquakes
            if (AppSettings.showQuinaryOverlay) {
                if (quinaryOverlay == null) {
                    quinaryOverlay = new f_2(googleMap, R.raw.into_eq, context);
                    quinaryOverlay.f();
                } else {
                    quinaryOverlay.d(googleMap);

                    if (!quinaryOverlay.b()) {
                        // Looking iNTO EArthquakes disabilitato, attiva.
                        quinaryOverlay.f();
                    }
                }
            }
        } catch (XmlPullParserException e) {
            // A parse or read error is reported, and the layers after the failing one are skipped
            // for this call.
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * Attiva o disabilita il livello faglie richiesto
     */
    private void refreshOverlays() {
        try {
            // Requires a map, which onResume guarantees before calling here.
            if (googleMap == null) {
                return;
            }

            Context context = getContext();

            if (context == null) {
                return;
            }

            // Bottone fault: faglia principale
            if (AppSettings.showPrimaryOverlay != lastLayerK) {
                if (AppSettings.showPrimaryOverlay) {
                    if (primaryOverlay == null) {
                        primaryOverlay = new f_2(googleMap, R.raw.primary_zones, context);
                        primaryOverlay.f();
                    } else {
                        primaryOverlay.d(googleMap);

                        if (!primaryOverlay.b()) {
                            // Layer primario disabilitato, attiva.
                            primaryOverlay.f();
                        }
                    }
                } else if (primaryOverlay != null) {
                    primaryOverlay.c();
                }
            }

            // Secondario
            if (AppSettings.showSecondaryOverlay != lastLayerL || AppSettings.showPrimaryOverlay != lastLayerK) {
                if (AppSettings.showSecondaryOverlay && !AppSettings.showPrimaryOverlay) {
                    if (secondaryOverlay == null) {
                        secondaryOverlay = new f_2(googleMap, R.raw.all_zones, context);
                        secondaryOverlay.f();
                    } else {
                        secondaryOverlay.d(googleMap);

                        if (!secondaryOverlay.b()) {
                            // All Zones disabilitato, attiva.
                            secondaryOverlay.f();
                        }
                    }
                } else if (secondaryOverlay != null) {
                    secondaryOverlay.c();
                }
            }

            // Red Zones
            if (AppSettings.showTertiaryOverlay != lastLayerM) {
                if (AppSettings.showTertiaryOverlay) {
                    if (tertiaryOverlay == null) {
                        tertiaryOverlay = new f_2(googleMap, R.raw.red_hot_zones, context);
                        tertiaryOverlay.f();
                    } else {
                        tertiaryOverlay.d(googleMap);

                        if (!tertiaryOverlay.b()) {
                            // Red Zones disabilitato, attiva.
                            tertiaryOverlay.f();
                        }
                    }
                } else if (tertiaryOverlay != null) {
                    tertiaryOverlay.c();
                }
            }

            // Contorni
            if (AppSettings.showQuaternaryOverlay != lastLayerN) {
                if (AppSettings.showQuaternaryOverlay) {
                    if (quaternaryOverlay == null) {
                        quaternaryOverlay = new f_2(googleMap, R.raw.contours, context);
                        quaternaryOverlay.f();
                    } else {
                        quaternaryOverlay.d(googleMap);

                        if (!quaternaryOverlay.b()) {
                            // Contours disabilitato, attiva.
                            quaternaryOverlay.f();
                        }
                    }
                } else if (quaternaryOverlay != null) {
                    quaternaryOverlay.c();
                }
            }

            // Looking iNTO EArthquakes
            if (AppSettings.showQuinaryOverlay != lastLayerO) {
                if (AppSettings.showQuinaryOverlay) {
                    if (quinaryOverlay == null) {
                        quinaryOverlay = new f_2(googleMap, R.raw.into_eq, context);
                        quinaryOverlay.f();
                    } else {
                        quinaryOverlay.d(googleMap);

                        if (!quinaryOverlay.b()) {
                            // Nuovo layer disabilitato, attiva.
                            quinaryOverlay.f();
                        }
                    }
                } else if (quinaryOverlay != null) {
                    quinaryOverlay.c();
                }
            }

            // The snapshot is taken only after every layer is processed; if an exception skips it,
            // the next resume compares against the old values and retries.
            lastLayerK = AppSettings.showPrimaryOverlay;
            lastLayerL = AppSettings.showSecondaryOverlay;
            lastLayerM = AppSettings.showTertiaryOverlay;
            lastLayerN = AppSettings.showQuaternaryOverlay;
            lastLayerO = AppSettings.showQuinaryOverlay;
        } catch (XmlPullParserException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * event must not be null. The id is stored before the map check, so with no map or no events
     * yet the next loadEvents selects it.
     */
    public synchronized void focusEvent(Earthquake event) {

        // Verifica se l'id dell'evento è conosciuto, serve far sapere alla
        //  Live Map di centrare la mappa su questo evento
        selectedEventId = event.getId();

        // Without a map or loaded markers the id stays pending for the next loadEvents.
        if (googleMap == null || clusterManager == null) {
            return;
        }

        // An event without an id clears the selection and keeps the null id.
        if (selectedEventId == null) {
            // Evento senza id, non può essere cercato sulla mappa
            selectedMarker = null;
            return;
        }

        // Prova a trovare l'evento sulla mappa se esistente
        // Potrebbero esserci piu' elementi anche uguali alla selezione
        selectedMarker = null;

        // Linear scan over the manager's markers; the first one with a non-null matching id
        // becomes the selection.
        for (EventMarker eventMarker : clusterManager.g().a()) {
            if (eventMarker.event.getId() != null && eventMarker.event.getId().equals(selectedEventId)) {
                // Evento trovato
                selectedMarker = eventMarker;
                break;
            }
        }

        if (selectedMarker != null) {
            // The camera jumps with l at the stored zoom instead of using a completion callback,
            // so the info window is shown right away.
            googleMap.l(i1.b_2.b(selectedMarker.getPosition(), zoomLevel));
            clusterRenderer.showMarkerInfo(selectedMarker, selectedEventId);
            updateNavButtons();
        }

        // The id is consumed even when no marker matched, so an unmatched event is not selected by
        // a later reload.
        selectedEventId = null;
    }
}
