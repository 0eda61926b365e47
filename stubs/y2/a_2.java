// Stand-in for the obfuscated clustering Cluster y2.a_2 (maps clustering library not available): the items of
// one cell, placed at its first item.
package y2;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class a_2<T extends b_2> {
    private final LatLng position;
    private final ArrayList<T> items = new ArrayList<>();

    public a_2(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public List<T> getItems() {
        return items;
    }

    public int getSize() {
        return items.size();
    }
}
