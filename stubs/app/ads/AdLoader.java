// Stand-in for the native ads loader (not served): no ad is ever served, so every load is
// reported to the listener as failed with ERROR_CODE_NO_FILL.
package app.ads;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.nativead.NativeAd;

public final class AdLoader {
    private final AdLoadListener adListener;

    private AdLoader(AdLoaderBuilder builder) {
        this.adListener = builder.adListener;
    }

    public void loadAd(@NonNull AdTargeting adTargeting) {
        adListener.onAdFailedToLoad(new AdError(AdError.ERROR_CODE_NO_FILL, "No fill."));
    }

    public static final class AdLoaderBuilder {
        private AdLoadListener adListener;

        public AdLoaderBuilder(@NonNull Context context, @NonNull String adUnitId) {
        }

        @NonNull
        public AdLoaderBuilder forNativeAd(@NonNull NativeAd.OnNativeAdLoadedListener listener) {
            return this;
        }

        @NonNull
        public AdLoaderBuilder withAdListener(@NonNull AdLoadListener adListener) {
            this.adListener = adListener;
            return this;
        }

        @NonNull
        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
