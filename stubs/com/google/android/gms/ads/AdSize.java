// Stand-in for the mobile ads AdSize (not served): a banner size in dp.
package com.google.android.gms.ads;

import android.content.Context;

import androidx.annotation.NonNull;

public final class AdSize {
    /** Height in dp of the anchored adaptive banner. */
    private static final int ANCHORED_BANNER_HEIGHT = 50;

    public AdSize(int width, int height) {
    }

    @NonNull
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(@NonNull Context context, int width) {
        return new AdSize(width, ANCHORED_BANNER_HEIGHT);
    }
}
