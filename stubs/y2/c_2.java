// Stand-in for the obfuscated clustering ClusterManager y2.c_2 (maps clustering library not available).
// Clustering is plain: the items falling in the same cell of 180 / 2^zoom degrees form one cluster, and the
// renderer (a3.b_2) decides whether it is drawn as one marker. It listens to the map for camera idle (a new
// zoom clusters again), marker clicks and info window clicks, and hands them to its listeners.
package y2;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

public class c_2<T extends b_2> implements i1.c_2.c_3, i1.c_2.e_2, i1.c_2.f_2 {

    /** Click su un cluster. */
    public interface c_3<T extends b_2> {
        boolean a(a_2<T> cluster);
    }

    /** Click su un elemento. */
    public interface f_2<T extends b_2> {
        boolean a(T item);
    }

    /** Click sull'info window di un elemento. */
    public interface g_2<T extends b_2> {
        void a(T item);
    }

    /** Gli elementi gestiti. */
    public class Algorithm {
        private final ArrayList<T> items = new ArrayList<>();

        /** getItems */
        public Collection<T> a() {
            return items;
        }
    }

    /** I marker degli elementi: il loro adapter delle info window va alla mappa. */
    public class MarkerCollection {
        /** setInfoWindowAdapter */
        public void k(i1.c_2.b_2 adapter) {
            map.setInfoWindowAdapter(adapter);
        }
    }

    private final i1.c_2 map;
    private final Algorithm algorithm = new Algorithm();
    private final MarkerCollection markerCollection = new MarkerCollection();
    private a3.b_2<T> renderer = null;
    private float clusteredZoom = Float.NaN;

    private c_3<T> clusterClickListener = null;
    private f_2<T> itemClickListener = null;
    private g_2<T> itemInfoWindowClickListener = null;

    public c_2(Context context, i1.c_2 map) {
        this.map = map;
    }

    /** addItem */
    public boolean c(T item) {
        return algorithm.items.add(item);
    }

    /** clearItems */
    public void e() {
        algorithm.items.clear();
    }

    /** cluster: raggruppa gli elementi per cella e li passa al renderer */
    public void f() {
        clusteredZoom = map.h().n;
        double cell = 180.0 / Math.pow(2, clusteredZoom);
        LinkedHashMap<String, a_2<T>> clusters = new LinkedHashMap<>();

        for (T item : algorithm.items) {
            String key = Math.floor(item.getPosition().latitude / cell) + ":" + Math.floor(item.getPosition().longitude / cell);
            a_2<T> cluster = clusters.get(key);

            if (cluster == null) {
                cluster = new a_2<>(item.getPosition());
                clusters.put(key, cluster);
            }

            cluster.getItems().add(item);
        }

        renderer.render(clusters.values());
    }

    /** getAlgorithm */
    public Algorithm g() {
        return algorithm;
    }

    /** getMarkerCollection */
    public MarkerCollection i() {
        return markerCollection;
    }

    /** setOnClusterClickListener */
    public void l(c_3<T> listener) {
        clusterClickListener = listener;
    }

    /** setOnClusterItemClickListener */
    public void m(f_2<T> listener) {
        itemClickListener = listener;
    }

    /** setOnClusterItemInfoWindowClickListener */
    public void n(g_2<T> listener) {
        itemInfoWindowClickListener = listener;
    }

    /** setRenderer */
    public void o(a3.b_2<T> renderer) {
        this.renderer = renderer;
    }

    /** updateItem: le posizioni non cambiano, resta solo da dire se l'elemento è gestito */
    public boolean p(T item) {
        return algorithm.items.contains(item);
    }

    @Override
    public void onCameraIdle() {
        if (map.h().n != clusteredZoom) {
            f();
        }
    }

    @Override
    public boolean onMarkerClick(k1.g_2 marker) {
        T item = renderer.G(marker);

        if (item != null) {
            return itemClickListener != null && itemClickListener.a(item);
        }

        a_2<T> cluster = renderer.getCluster(marker);
        return cluster != null && clusterClickListener != null && clusterClickListener.a(cluster);
    }

    @Override
    public void onInfoWindowClick(k1.g_2 marker) {
        T item = renderer.G(marker);

        if (item != null && itemInfoWindowClickListener != null) {
            itemInfoWindowClickListener.a(item);
        }
    }
}
