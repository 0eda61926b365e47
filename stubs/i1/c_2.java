// Stand-in for the obfuscated GoogleMap i1.c_2 (maps library not available): draws nothing, but keeps its
// markers, layers, map type, camera, listeners and the shown info window (built by the info window adapter).
// A camera change is immediate; its callback and the camera idle listener run on the main looper, and a
// newer change cancels a callback still waiting. performMarkerClick and performInfoWindowClick stand for the
// user's touch.
package i1;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import k1.g_2;
import k1.h_2;

public class c_2 {

    /** Fine (o annullamento) di un'animazione della camera. */
    public interface a_2 {
        void onFinish();

        void onCancel();
    }

    /** Costruisce l'info window: h() la finestra intera, altrimenti c() il contenuto. */
    public interface b_2 {
        View c(g_2 marker);

        View h(g_2 marker);
    }

    public interface c_3 {
        void onCameraIdle();
    }

    /** Camera in movimento. */
    public interface d_2 {
        void a();
    }

    public interface e_2 {
        void onInfoWindowClick(g_2 marker);
    }

    public interface f_2 {
        boolean onMarkerClick(g_2 marker);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final i_2 uiSettings = new i_2();
    private final ArrayList<g_2> markers = new ArrayList<>();
    private final ArrayList<e3.f_2> layers = new ArrayList<>();
    private k1.c_2 camera = new k1.c_2(new com.google.android.gms.maps.model.LatLng(0, 0), 2.0f);
    private int mapType = 1;

    private b_2 infoWindowAdapter = null;
    private g_2 infoWindowMarker = null;
    private View infoWindowView = null;

    private a_2 pendingCallback = null;
    private c_3 cameraIdleListener = null;
    private d_2 cameraMoveListener = null;
    private e_2 infoWindowClickListener = null;
    private f_2 markerClickListener = null;

    /** animateCamera */
    public void e(i1.a_2 update) {
        f(update, null);
    }

    /** animateCamera con callback */
    public void f(i1.a_2 update, a_2 callback) {
        if (pendingCallback != null) {
            a_2 cancelled = pendingCallback;
            pendingCallback = null;
            cancelled.onCancel();
        }

        camera = new k1.c_2(update.target, Float.isNaN(update.zoom) ? camera.n : update.zoom);
        pendingCallback = callback;

        if (cameraMoveListener != null) {
            cameraMoveListener.a();
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                a_2 finished = pendingCallback;
                pendingCallback = null;

                if (finished != null) {
                    finished.onFinish();
                }
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    /** clear: toglie marker, livelli e info window */
    public void g() {
        markers.clear();
        layers.clear();
        infoWindowMarker = null;
        infoWindowView = null;
    }

    /** getCameraPosition */
    public k1.c_2 h() {
        return camera;
    }

    /** getMapType */
    public int i() {
        return mapType;
    }

    /** getUiSettings */
    public i_2 k() {
        return uiSettings;
    }

    /** moveCamera */
    public void l(i1.a_2 update) {
        f(update, null);
    }

    /** setMapType */
    public void n(int type) {
        mapType = type;
    }

    /** setMyLocationEnabled */
    public void o(boolean enabled) {
    }

    /** setOnCameraIdleListener */
    public void p(c_3 listener) {
        cameraIdleListener = listener;
    }

    /** setOnCameraMoveListener */
    public void q(d_2 listener) {
        cameraMoveListener = listener;
    }

    /** setOnInfoWindowClickListener */
    public void s(e_2 listener) {
        infoWindowClickListener = listener;
    }

    /** setOnMarkerClickListener */
    public void v(f_2 listener) {
        markerClickListener = listener;
    }

    public void setInfoWindowAdapter(b_2 adapter) {
        infoWindowAdapter = adapter;
    }

    public g_2 addMarker(h_2 options) {
        g_2 marker = new g_2(this, options);
        markers.add(marker);
        return marker;
    }

    public void removeMarker(g_2 marker) {
        markers.remove(marker);

        if (infoWindowMarker == marker) {
            infoWindowMarker = null;
            infoWindowView = null;
        }
    }

    public List<g_2> getMarkers() {
        return markers;
    }

    public void showInfoWindow(g_2 marker) {
        if (!markers.contains(marker)) {
            return;
        }

        infoWindowMarker = marker;
        infoWindowView = null;

        if (infoWindowAdapter != null) {
            infoWindowView = infoWindowAdapter.h(marker);

            if (infoWindowView == null) {
                infoWindowView = infoWindowAdapter.c(marker);
            }
        }
    }

    public g_2 getInfoWindowMarker() {
        return infoWindowMarker;
    }

    public View getInfoWindowView() {
        return infoWindowView;
    }

    public void addLayer(e3.f_2 layer) {
        if (!layers.contains(layer)) {
            layers.add(layer);
        }
    }

    public void removeLayer(e3.f_2 layer) {
        layers.remove(layer);
    }

    public List<e3.f_2> getLayers() {
        return layers;
    }

    /**
     * Tocco su un marker: se il listener non lo consuma, la mappa mostra l'info window e centra il marker.
     */
    public void performMarkerClick(g_2 marker) {
        if (!markers.contains(marker)) {
            return;
        }

        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            marker.l();
            e(i1.b_2.a(marker.getPosition()));
        }
    }

    /**
     * Tocco sull'info window mostrata.
     */
    public void performInfoWindowClick() {
        if (infoWindowMarker != null && infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
        }
    }
}
