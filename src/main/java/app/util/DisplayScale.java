package app.util;

import android.content.res.Resources;

public class DisplayScale {

    /**
     * Pixels per dp of the display.
     */
    public static float getPixelDensity() {
        return Resources.getSystem().getDisplayMetrics().density;
    }
}
