// Stand-in for the obfuscated maps fragment i1.h_2 (maps library not available): an androidx Fragment with an
// empty view that hands its map to e() callers on the main looper once it is attached.
package i1;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class h_2 extends Fragment {
    private final c_2 map = new c_2();
    private final ArrayList<e_2> callbacks = new ArrayList<>();

    public static h_2 f() {
        return new h_2();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        deliver();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** Richiede la mappa: callback.a(map) arriva sul main looper. */
    public void e(e_2 callback) {
        callbacks.add(callback);
        if (isAdded()) {
            deliver();
        }
    }

    private void deliver() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                while (!callbacks.isEmpty()) {
                    callbacks.remove(0).a(map);
                }
            }
        });
    }
}
