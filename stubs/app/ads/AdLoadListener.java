// Stand-in for the ads load listener (not served): told whether an ad loaded.
package app.ads;

import androidx.annotation.NonNull;

public interface AdLoadListener {
    void onAdFailedToLoad(@NonNull AdError adError);

    void onAdLoaded();
}
