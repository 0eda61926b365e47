// Stand-in for the obfuscated maps CameraPosition k1.c_2 (maps library not available): m centre, n zoom.
package k1;

import com.google.android.gms.maps.model.LatLng;

public final class c_2 {
    public final LatLng m;
    public final float n;

    public c_2(LatLng target, float zoom) {
        this.m = target;
        this.n = zoom;
    }
}
