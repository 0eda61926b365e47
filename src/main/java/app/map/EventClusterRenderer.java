package app.map;

import android.content.Context;

import k1.g_2;
import k1.h_2;

/**
 * Crea i markers sulla mappa
 */
public class EventClusterRenderer  extends a3.b_2<EventMarker> {
    /**
     * Holds an event id, not a title. Only one can be pending at a time, and a newer call
     * overwrites it.
     */
    String pendingTitle = null;
    boolean clusteringEnabled = false;

    public EventClusterRenderer(Context context, i1.c_2 googleMap, y2.c_2<EventMarker> clusterManager) {
        super(context, googleMap, clusterManager);
    }

    @Override
    protected boolean T(y2.a_2<EventMarker> cluster) {
        // Abilita disabilita clustering
        if (!clusteringEnabled) {
            return false;
        }

        return super.T(cluster);
    }


    public void setClusteringEnabled(boolean clusteringEnabled) {
        this.clusteringEnabled = clusteringEnabled;
    }


    public void showMarkerInfo(EventMarker marker, String id) {
        g_2 m = K(marker);

        // Se il marker non è ancora stato creato dal renderer, memorizza l'id
        // per mostrare l'info window alla sua creazione
        if (m != null) {
            m.l();
        } else {
            pendingTitle = id;
        }
    }


    /**
     * Mappa i dati del marker sul nuovo prodotto Marker
     */
    @Override
    protected void N(EventMarker event, h_2 marker) {
        marker.x(event.icon).I(event.magnitude).h(0.5f, 0.5f);
    }


    @Override
    protected void P(EventMarker event, g_2 marker) {
        if (pendingTitle == null) {
            return;
        }

        // The event id must not be null. The pending id is cleared once its info window has been
        // shown.
        if (event.event.getId().equals(pendingTitle)) {
            // Show marker info window
            marker.l();
            pendingTitle = null;
        }
    }
}
