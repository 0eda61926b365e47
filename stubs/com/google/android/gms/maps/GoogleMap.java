// Stand-in for com.google.android.gms.maps.GoogleMap (maps library not available): draws nothing, but keeps
// its markers and listeners. performMapClick and performMarkerDrag stand for
// the user's touch.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final ArrayList<Marker> markers = new ArrayList<>();
    private OnMapClickListener mapClickListener = null;
    private OnMarkerDragListener markerDragListener = null;

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Does nothing here, while the library shows the my-location layer or throws SecurityException
     * without location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    /**
     * Ignored here; the library moves the camera.
     */
    public void moveCamera(CameraUpdate update) {
    }

    /**
     * A null position is kept here, while the library's addMarker throws IllegalArgumentException.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public void clear() {
        markers.clear();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    /**
     * Un tocco sulla mappa: avvisa il listener.
     */
    public void performMapClick(LatLng latLng) {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(latLng);
        }
    }

    /**
     * Trascina un marker trascinabile fino a position: inizio, spostamento, fine.
     */
    public void performMarkerDrag(Marker marker, LatLng position) {
        if (!marker.isDraggable() || !markers.contains(marker)) {
            return;
        }
        if (markerDragListener != null) {
            markerDragListener.onMarkerDragStart(marker);
        }
        marker.setPosition(position);
        if (markerDragListener != null) {
            markerDragListener.onMarkerDrag(marker);
            markerDragListener.onMarkerDragEnd(marker);
        }
    }
}
