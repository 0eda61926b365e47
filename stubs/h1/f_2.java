// Stand-in for the obfuscated LocationServices h1.f_2 (location library not available).
package h1;

import android.app.Activity;

public final class f_2 {
    private f_2() {
    }

    /** getFusedLocationProviderClient */
    public static b_2 a(Activity activity) {
        return new b_2(activity);
    }
}
