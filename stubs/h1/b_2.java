// Stand-in for the obfuscated FusedLocationProviderClient h1.b_2 (location library not available): the last
// known position is the newest one android.location.LocationManager has among its enabled providers.
package h1;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class b_2 {
    private final Context context;

    b_2(Context context) {
        this.context = context;
    }

    /** getLastLocation: null se nessun provider ne ha una */
    public Task<Location> o() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;

        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);

            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }

        return Tasks.forResult(last);
    }
}
