// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (maps library not available).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
