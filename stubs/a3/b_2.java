// Stand-in for the obfuscated clustering DefaultClusterRenderer a3.b_2 (maps clustering library not
// available). It draws the clusters of y2.c_2 on the stand-in map i1.c_2: a cluster for which T() is true
// becomes one marker, otherwise each item gets its own marker with its title (N() fills its options, P() runs
// once it is added). An item marker is kept while its item stays drawn alone, so its info window stays open.
package a3;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import k1.g_2;
import k1.h_2;

public class b_2<T extends y2.b_2> {
    private final i1.c_2 map;
    private HashMap<T, g_2> itemMarkers = new HashMap<>();
    private final HashMap<g_2, y2.a_2<T>> clusterMarkers = new HashMap<>();

    public b_2(Context context, i1.c_2 map, y2.c_2<T> clusterManager) {
        this.map = map;
    }

    /** shouldRenderAsCluster: almeno due elementi */
    protected boolean T(y2.a_2<T> cluster) {
        return cluster.getSize() > 1;
    }

    /** onBeforeClusterItemRendered */
    protected void N(T item, h_2 markerOptions) {
    }

    /** onClusterItemRendered */
    protected void P(T item, g_2 marker) {
    }

    /** getMarker: il marker dell'elemento, null se non è disegnato da solo */
    public g_2 K(T item) {
        return itemMarkers.get(item);
    }

    /** getClusterItem */
    public T G(g_2 marker) {
        for (Map.Entry<T, g_2> entry : itemMarkers.entrySet()) {
            if (entry.getValue() == marker) {
                return entry.getKey();
            }
        }
        return null;
    }

    public y2.a_2<T> getCluster(g_2 marker) {
        return clusterMarkers.get(marker);
    }

    public void render(Collection<y2.a_2<T>> clusters) {
        for (g_2 marker : clusterMarkers.keySet()) {
            marker.remove();
        }
        clusterMarkers.clear();

        HashMap<T, g_2> drawn = new HashMap<>();
        ArrayList<T> added = new ArrayList<>();

        for (y2.a_2<T> cluster : clusters) {
            if (T(cluster)) {
                clusterMarkers.put(map.addMarker(new h_2().position(cluster.getPosition())), cluster);
                continue;
            }

            for (T item : cluster.getItems()) {
                g_2 marker = itemMarkers.remove(item);

                if (marker == null) {
                    h_2 options = new h_2().position(item.getPosition()).title(item.getTitle());
                    N(item, options);
                    marker = map.addMarker(options);
                    added.add(item);
                }

                drawn.put(item, marker);
            }
        }

        // Elementi ora raggruppati o tolti
        for (g_2 marker : itemMarkers.values()) {
            marker.remove();
        }
        itemMarkers = drawn;

        for (T item : added) {
            P(item, drawn.get(item));
        }
    }
}
