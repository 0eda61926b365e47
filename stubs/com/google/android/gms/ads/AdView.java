// Stand-in for the mobile ads banner AdView (not served): an empty view; no ad is ever served,
// so loadAd leaves it empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

public class AdView extends FrameLayout {
    public AdView(@NonNull Context context) {
        super(context);
    }

    public void setAdUnitId(@NonNull String adUnitId) {
    }

    public void setAdSize(@NonNull AdSize adSize) {
    }

    public void loadAd(@NonNull AdRequest adRequest) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        removeAllViews();
    }
}
