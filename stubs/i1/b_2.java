// Stand-in for the obfuscated maps camera update factory i1.b_2 (maps library not available).
package i1;

import com.google.android.gms.maps.model.LatLng;

public final class b_2 {
    private b_2() {
    }

    /** Centra su latLng mantenendo lo zoom. */
    public static a_2 a(LatLng latLng) {
        return new a_2(latLng, Float.NaN);
    }

    /** Centra su latLng con lo zoom indicato. */
    public static a_2 b(LatLng latLng, float zoom) {
        return new a_2(latLng, zoom);
    }
}
