// Stand-in for the obfuscated maps Marker k1.g_2 (maps library not available): a marker kept by the stand-in
// map i1.c_2, which shows its info window.
package k1;

import com.google.android.gms.maps.model.LatLng;

import i1.c_2;

public final class g_2 {
    private final c_2 map;
    private final LatLng position;
    private final String title;
    private final a_2 icon;

    public g_2(c_2 map, h_2 options) {
        this.map = map;
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public a_2 getIcon() {
        return icon;
    }

    /** showInfoWindow */
    public void l() {
        map.showInfoWindow(this);
    }

    public void remove() {
        map.removeMarker(this);
    }
}
