/*
 * Shows a map on which the user picks a position by tapping or by dragging a single marker, and
 * saves that position into the default shared preferences and into AppSettings. onMapReady centres
 * the map on the last stored device location, and every later tap or drag goes through
 * updatePosition or updateMarker, which redraw the marker, show its coordinates and start a
 * GeocodeTask for the place name. The save button's enabled state is the only record of an unsaved
 * change: tapping or dragging turns it on, saving turns it off, and confirmExit reads it to decide
 * whether to ask before closing.
 */
package it.mic.terremoto.impostazioni;

import android.Manifest;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import it.mic.terremoto.R;

import app.form.AppSettings;
import app.form.GeocodeTask;
import app.form.ValueChangeListener;

import java.util.ArrayList;
import java.util.Locale;

public class ImpostaPosizioneActivity extends AppCompatActivity
        implements OnMapReadyCallback,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMarkerDragListener,
        ValueChangeListener {

    /**
     * Default shared preferences, assigned in onCreate and written only by savePosition.
     */
    SharedPreferences prefs = null;

    private GoogleMap map = null;

    private Button saveButton = null;
    private TextView coordinatesText = null;
    private TextView statusText = null;

    /**
     * The coordinates currently chosen on the map; null until onMapReady finds a device location
     * in AppSettings or the user taps the map.
     */
    private LatLng selectedPosition = null;

    /**
     * The reverse-geocoding task last started; kept so that a newer request can cancel it.
     */
    private GeocodeTask geocodeTask = null;

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    /**
     * Back and the toolbar home button both end up here, so leaving the screen follows the same
     * rules either way.
     */
    private void confirmExit() {

        // An enabled save button means a position was picked but not yet saved; the left button
        // saves and closes, the right one closes without saving.
        if (saveButton.isEnabled()) {

            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_yes_no);

            TextView testo = ((TextView) dialog.findViewById(R.id.testo));
            testo.setText(getResources().getString(R.string.alert_conferma_uscita));

            Button b = (Button) dialog.findViewById(R.id.bottone_sinistro);

            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    savePosition();

                    dialog.dismiss();
                    ImpostaPosizioneActivity.this.finish();
                }
            });

            Button b2 = (Button) dialog.findViewById(R.id.bottone_destro);

            b2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    ImpostaPosizioneActivity.this.finish();
                }
            });

            dialog.show();
        }
        else {
            // With no position at all, the left button closes and the right one only dismisses the
            // dialog, so the user stays on the map.
            if (selectedPosition == null) {
                final Dialog dialog1 = new Dialog(this);
                dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog1.setContentView(R.layout.dialog_yes_no);

                TextView testo = ((TextView) dialog1.findViewById(R.id.testo));
                testo.setText(getResources().getString(R.string.alert_nuova_posizione));

                Button b = (Button) dialog1.findViewById(R.id.bottone_sinistro);

                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog1.dismiss();
                        ImpostaPosizioneActivity.this.finish();
                    }
                });

                Button b2 = (Button) dialog1.findViewById(R.id.bottone_destro);

                b2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog1.dismiss();
                    }
                });

                dialog1.show();
            }
            else {
                // The position is set and already saved, so the screen closes without asking.
                finish();
            }
        }

    }

    /**
     * Draws the single marker for the given position and makes it the selection; a null position
     * only empties both texts and leaves selectedPosition as it was.
     */
    private void updatePosition(LatLng position) {

        // Removes the previous marker, so the map never shows more than one.
        map.clear();

        if (position != null) {
            selectedPosition = position;
            Marker marker = map.addMarker(new MarkerOptions()
                    .position(position)
                    .draggable(true)
            );

            // Passing true also starts a reverse geocode for the new point.
            updateMarker(marker, true);

            marker.showInfoWindow();
        }
        else {
            coordinatesText.setText("");
            statusText.setText("");
        }

    }

    /**
     * With no selected position nothing is stored and an error toast is shown instead.
     */
    private void savePosition() {
        if (selectedPosition != null) {
            Location lastKnown = new Location("");
            lastKnown.setLatitude(selectedPosition.latitude);
            lastKnown.setLongitude(selectedPosition.longitude);

            AppSettings.deviceLocation = lastKnown;

            // The coordinates are stored as strings under both the plain keys and the manual keys;
            // apply writes them in the background.
            prefs.edit()
                    .putString("pref_posizione_lat", String.valueOf(AppSettings.deviceLocation.getLatitude()))
                    .putString("pref_posizione_lon", String.valueOf(AppSettings.deviceLocation.getLongitude()))

                    .putString("pref_posizione_manuale_lat", String.valueOf(AppSettings.deviceLocation.getLatitude()))
                    .putString("pref_posizione_manuale_lon", String.valueOf(AppSettings.deviceLocation.getLongitude()))
                    .apply();

            // mark the position keys as changed
            if (AppSettings.changedKeys == null) {
                // The list is created lazily; saving again adds the same two keys again, because
                // an ArrayList keeps duplicates.
                AppSettings.changedKeys = new ArrayList<>();
            }

            AppSettings.changedKeys.add("pref_posizione_lat");
            AppSettings.changedKeys.add("pref_posizione_lon");

            Toast.makeText(this, "Posizione Salvata", Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(this, "ERRORE: impossibile salvare la posizione", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Builds the title from the marker's position with four decimals and Locale.US, so the decimal
     * separator is always a point: 45.46421, 9.18951 becomes "gps: 45.4642  9.1895".
     */
    private void updateMarker(Marker marker, boolean reverse) {
        String markerTitle = "gps: " + String.format(Locale.US, "%.4f",
                marker.getPosition().latitude) + "  " +
                String.format(Locale.US, "%.4f",
                        marker.getPosition().longitude);

        marker.setTitle(markerTitle);

        coordinatesText.setText(markerTitle);

        // Only a true flag geocodes; onMarkerDrag passes false so that the many drag events just
        // update the coordinates text.
        if (reverse) {
            // Cancelling the running task keeps a slower, older lookup from being the one left
            // active.
            if (geocodeTask != null) {
                geocodeTask.cancel(true);
                geocodeTask = null;
            }

            geocodeTask = new GeocodeTask(this);

            // The task gets this activity, whose onValueChanged writes into statusText, and the
            // error string to use when no place name is found.
            geocodeTask.execute(
                    String.valueOf(marker.getPosition().latitude),
                    String.valueOf(marker.getPosition().longitude),
                    getResources().getString(R.string.app_geocoding_err_nd));
        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // A null map is reported to Crashlytics and the screen stays without a map; map remains
        // null.
        if (googleMap == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("ImpostaPosizioneActivity:onMapReady: map NULL"));
            return;
        }

        map = googleMap;
        map.getUiSettings().setZoomControlsEnabled(true);

        // From Android M on, the my-location layer is switched on only if fine location was
        // granted at runtime; older versions grant it at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(true);
            }
        } else {
            googleMap.setMyLocationEnabled(true);
        }

        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(false);

        // If a selection already differs from the stored device location, the save button is
        // enabled so that the change counts as unsaved.
        if (selectedPosition != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedPosition, 8.0f));


            if (AppSettings.deviceLocation != null) {
                LatLng deviceLocation = new LatLng(AppSettings.deviceLocation.getLatitude(), AppSettings.deviceLocation.getLongitude());
                if (! deviceLocation.equals(selectedPosition))
                    saveButton.setEnabled(true);
            }
        }
        else if (AppSettings.deviceLocation != null) {
            // Otherwise the stored device location becomes the starting selection, shown at zoom
            // level 8.
            selectedPosition = new LatLng(AppSettings.deviceLocation.getLatitude(), AppSettings.deviceLocation.getLongitude());
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedPosition, 8.0f));
        }

        // Draws the marker, or empties the texts if neither branch gave a position.
        updatePosition(selectedPosition);

        // Listeners are attached only after the first marker is drawn, so taps and drags always
        // find a ready map.
        googleMap.setOnMapClickListener(this);
        googleMap.setOnMarkerDragListener(this);
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // A tap moves the marker to that point and marks the change as unsaved.
        updatePosition(latLng);

        saveButton.setEnabled(true);
    }

    @Override
    public synchronized void onValueChanged(String value) {
        statusText.setText(value);
    }

    @Override
    public void onMarkerDrag(Marker marker) {
        updateMarker(marker, false);

        marker.showInfoWindow();
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        // The selection follows the marker from the start of the drag, and a lookup is started for
        // the starting point.
        selectedPosition = marker.getPosition();

        updateMarker(marker, true);

        marker.setDraggable(true);

        marker.showInfoWindow();
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        // At the end of the drag the final point becomes the selection, is geocoded, and the save
        // button turns on.
        selectedPosition = marker.getPosition();

        updateMarker(marker, true);

        marker.setDraggable(true);

        marker.showInfoWindow();

        saveButton.setEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Settings are loaded before the layout is built, so AppSettings.deviceLocation is ready
        // when onMapReady reads it.
        AppSettings.load(this, PreferenceManager.getDefaultSharedPreferences(this), false);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imposta_posizione);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        if (myToolbar!=null){
            myToolbar.setTitleTextColor(Color.WHITE);
            myToolbar.setSubtitleTextColor(Color.WHITE);
            myToolbar.setSubtitle(getResources().getString(R.string.info_impostazioni) + " " +
                getResources().getString(R.string.titolo_impostazioni_imposta_posizione));
            setSupportActionBar(myToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        saveButton = (Button) findViewById(R.id.saveButton);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The button is disabled before saving, so confirmExit no longer treats the
                // position as unsaved, even if the save fails.
                saveButton.setEnabled(false);

                savePosition();
            }
        });

        // The coordinates text and the status text are emptied until a marker gives them values.
        coordinatesText = (TextView) findViewById(R.id.posizione_cancellata);
        statusText = (TextView) findViewById(R.id.posizione_salvata);

        coordinatesText.setText("");
        statusText.setText("");

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);

        // The map arrives later through onMapReady; until then map is null.
        mapFragment.getMapAsync(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar home button goes through the same exit confirmation as Back.
        if (id == android.R.id.home) {
            confirmExit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
