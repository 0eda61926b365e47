// Stand-in for the obfuscated maps MarkerOptions k1.h_2 (maps library not available).
package k1;

import com.google.android.gms.maps.model.LatLng;

public final class h_2 {
    LatLng position;
    String title = null;
    a_2 icon = null;

    public h_2 position(LatLng position) {
        this.position = position;
        return this;
    }

    public h_2 title(String title) {
        this.title = title;
        return this;
    }

    /** anchor */
    public h_2 h(float u, float v) {
        return this;
    }

    /** zIndex */
    public h_2 I(float zIndex) {
        return this;
    }

    /** icon */
    public h_2 x(a_2 icon) {
        this.icon = icon;
        return this;
    }
}
