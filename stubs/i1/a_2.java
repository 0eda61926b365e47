// Stand-in for the obfuscated maps camera update i1.a_2 (maps library not available): where the camera goes;
// a NaN zoom keeps the current one.
package i1;

import com.google.android.gms.maps.model.LatLng;

public final class a_2 {
    final LatLng target;
    final float zoom;

    a_2(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
