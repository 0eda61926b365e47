/*
 * Holds one earthquake's marker for the cluster manager: position and title are fixed at
 * construction, while loadEvents fills in the event, icon, magnitude and previous/next links that
 * the renderer, info window and navigation buttons read.
 */
package app.map;

import com.google.android.gms.maps.model.LatLng;

import app.weather.Earthquake;

import k1.a_2;

/**
 * Marker evento per clustering manager
 */
public class EventMarker implements y2.b_2 {
    public Earthquake event = null;
    public a_2 icon = null;

    public float magnitude = 0.0f;

    // Marker precedente e successivo nella lista degli eventi
    public EventMarker previousEvent = null;
    public EventMarker nextEvent = null;

    private LatLng position;
    private String title;

    public EventMarker(LatLng position, String title) {
        this.position = position;
        this.title = title;
    }
    @Override
    public LatLng getPosition() {
        return position;
    }
    @Override
    public String getTitle() {
        return title;
    }
    @Override
    public String a() {
        return "";
    }
}
