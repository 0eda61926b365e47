// Stand-in for the obfuscated clustering ClusterItem y2.b_2 (maps clustering library not available).
package y2;

import com.google.android.gms.maps.model.LatLng;

public interface b_2 {
    LatLng getPosition();

    String getTitle();

    /** getSnippet */
    String a();
}
