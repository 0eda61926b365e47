/*
 * A serializable record of one earthquake, filled from strings by setters that also derive values.
 * setDepth computes miles and the depth color, setDate parses UTC text into a Date and compact
 * text, and the flag setters resolve drawable ids by name. Several getters read static AppSettings
 * at call time, so their results change with those settings. Units "2" switches depth, distance
 * and description, and colorsEnabled, useLocalTime and deviceLocation are read too. Distance is
 * computed on first use and cached until resetDistance.
 */
package app.weather;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;

import app.form.AppSettings;
import app.util.DateFormats;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Earthquake implements Serializable {
    /**
     * Shared by all instances and set to UTC in the static block below. Times without an offset
     * are therefore read as UTC.
     */
    private static final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ITALY);

    static {
        ISO_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * No time zone is set here, so parsing uses the default zone.
     */
    private static final SimpleDateFormat COMPACT_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.ITALY);
    public int viewType = 1;
    private String dateText = "";
    private String id = "";
    private String description = "";
    private String region = "";
    private Date date = null;
    private Magnitude magnitude = new Magnitude();
    private String depthKm = "";
    private String depthMiles = "";
    private int color = 0;
    private String latitude = "";
    private String longitude = "";
    private String countryCode = "";
    private String flagCode = "";
    private int quality = 2;
    private String mode = "";
    /**
     * -1 means the distance is not computed yet, or could not be computed.
     */
    private int distanceKm = -1;
    private int flagResId = 0;
    private int regionResId = 0;

    /**
     * Picks a color by the first threshold the value meets, from 7 downward. For example, 4.5
     * gives rgb(204,102,0), while anything under 3, or NaN, stays rgb(0,153,0).
     */
    public static int getColorForMagnitude(float magnitude) {
        int color = Color.rgb(0, 153, 0);

        if (magnitude >= 7.0) {
            color = Color.rgb(76, 0, 153);
        } else if (magnitude >= 6.0) {
            color = Color.rgb(100, 0, 199);
        } else if (magnitude >= 5.0) {
            color = Color.rgb(204, 0, 0);
        } else if (magnitude >= 4.0) {
            color = Color.rgb(204, 102, 0);
        } else if (magnitude >= 3.0) {
            color = Color.rgb(204, 204, 0);
        }

        return color;
    }

    /**
     * Uses the same thresholds as getColorForMagnitude but returns one of six fixed ids. A null
     * argument throws NullPointerException on unboxing.
     */
    public static int getMagnitudeIcon(Double magnitude) {
        if (magnitude >= 7.0) {
            return 2131231171;
        } else if (magnitude >= 6.0) {
            return 2131231170;
        } else if (magnitude >= 5.0) {
            return 2131231168;
        } else if (magnitude >= 4.0) {
            return 2131231166;
        } else if (magnitude >= 3.0) {
            return 2131231167;
        } else {
            return 2131231169;
        }
    }

    /**
     * Red falls and green rises with depth, each clamped. 100 gives rgb(110,140,0); 200 gives
     * rgb(40,185,0).
     */
    public void setColorFromDepth(double depth) {
        int red = (int) (210 - depth);
        if (red < 40) red = 40;
        int green = (int) (40 + depth);
        if (green > 185) green = 185;
        color = Color.rgb(red, green, 0);
    }

    public void setCountryFlag(String countryCode, Context context) {
        flagResId = 0;
        if (countryCode != null) {
            // toLowerCase uses the default locale, and under a Turkish locale "I" becomes dotless
            // "ı". The replacement turns it back into "i" so the drawable name still matches. A
            // null code keeps the previous value.
            this.countryCode = countryCode.toLowerCase().replace("ı", "i");
        }
        if (context != null && this.countryCode != null && !this.countryCode.isEmpty()) {
            flagResId = context.getResources().getIdentifier("b_" + this.countryCode, "drawable", context.getPackageName());


            // A missing drawable leaves flagResId at 0 and is reported to Crashlytics as a
            // non-fatal exception.
            if (flagResId == 0) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("bandiera non trovata: " + "b_" + this.countryCode));
            }
        }
    }

    /**
     * A null code keeps the previous flagCode. An empty flagCode looks up "b_". Unlike
     * setCountryFlag, a failed lookup is not reported.
     */
    public void setRegionFlag(String regionCode, Context context) {
        regionResId = 0;
        if (regionCode != null) {
            flagCode = regionCode.toLowerCase();
        }

        if (flagCode == null) {
            flagCode = "";
        }

        if (context != null) {
            regionResId = context.getResources().getIdentifier("b_" + flagCode, "drawable", context.getPackageName());
        }
    }

    public synchronized void setDate(String dateStringUtc) {
        try {
            // The formats are shared by every instance, so each parse holds the format's lock.
            synchronized (ISO_DATE_FORMAT) {
                date = ISO_DATE_FORMAT.parse(dateStringUtc);
            }
            // dateText changes only when parsing succeeds. On failure, date becomes null but
            // dateText keeps its old value.
            dateText = DateFormats.formatCompact(date);

        } catch (ParseException e) {
            date = null;
        }
    }

    public synchronized void setDateCompact(String datePacked) {
        try {
            synchronized (COMPACT_DATE_FORMAT) {
                date = COMPACT_DATE_FORMAT.parse(datePacked);
            }
            // The raw packed input, such as "20240101", is kept as the display text.
            dateText = datePacked;

        } catch (ParseException e) {
            date = null;
        }
    }

    public void setId(String id) {
        // Strips every single quote, so "'123'" becomes "123". A null id throws
        // NullPointerException.
        this.id = id.replaceAll("'", "");
    }

    public void setRegion(String region) {
        this.region = region;
        if (this.region == null) {
            this.region = "";
        }
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setDescription(String description) {
        this.description = description;
        if (this.description == null) {
            this.description = "";
        }
    }

    public void setLocalizedDescription(String italian) {
        // Uses the same units value "2" that switches depth and distance to miles. Null or empty
        // text leaves the current description in place.
        if (AppSettings.units.equals("2")) {
            if (italian != null && !italian.isEmpty()) {
                description = italian;
            }
        }
    }

    public void setMagnitude(String magnitude) {
        this.magnitude.valueText = magnitude;
        // valueText is set before parsing, so non-numeric text leaves the new text next to the old
        // value when NumberFormatException is thrown.
        this.magnitude.value = Float.parseFloat(magnitude);
    }

    public void setMagnitudeInfo(Magnitude mag) {
        // Keeps the caller's object itself, so later setMagnitude or setMagnitudeType calls change
        // that shared instance.
        magnitude = mag;
    }

    public void setMagnitudeType(String typeCode) {
        this.magnitude.type = typeCode.toUpperCase();
    }

    public void setMode(String flag) {
        if (flag == null) {
            mode = "";
        } else {
            mode = flag.toLowerCase();
        }
    }

    public void setDepth(String kmStr) {
        depthKm = kmStr;
        // Unparsable input leaves 0, so depthMiles becomes "0.0" and the color is rgb(210,40,0).
        // depthKm keeps the raw string. "10" gives 6.2137, shown as "6.2".
        double km = 0;
        try {
            km = Double.parseDouble(kmStr);
            // kilometres to miles
            km = km * 0.62137;
        } catch (Exception ignored) {
        }
        depthMiles = String.format(Locale.US, "%.1f", km).replace(",", ".");
        // The color is derived from the miles figure. For "10", 6.2137 gives rgb(203,46,0).
        setColorFromDepth(km);
    }

    public void setQuality(String quality) {
        // Non-numeric text throws NumberFormatException and leaves the old quality.
        this.quality = Integer.parseInt(quality);
    }

    public void resetDistance() {
        // Clears the cache, so the next getDistanceKm measures again, for example after
        // deviceLocation changes.
        distanceKm = -1;
    }

    public int getFlagResId() {
        return flagResId;
    }

    public int getRegionResId() {
        return regionResId;
    }

    public int getColor() {
        // Magnitude-based, whereas getDisplayColor returns the depth-based color set by setDepth.
        return getColorForMagnitude(getMagnitudeInfo().value);
    }

    public int getDisplayColor() {
        if (!AppSettings.colorsEnabled) {
            return Color.BLACK;
        }
        return color;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getFlagCode() {
        return flagCode;
    }

    public String getDate() {
        return DateFormats.formatDate(date);
    }

    public String getDisplayDate() {
        return DateFormats.formatDateTime(date, AppSettings.useLocalTime);
    }

    public String getDateCompact() {
        return dateText;
    }

    public int getDistanceKm() {
        // The cache holds kilometres whatever the units. If deviceLocation is null it stays -1,
        // and in units "2" the result is then (int)(-1 * 0.62137), which is 0.
        if (distanceKm < 0) {
            if (AppSettings.deviceLocation != null) {
                Location eventLocation = new Location("evento");
                // Non-numeric text throws NumberFormatException.
                eventLocation.setLatitude(Double.parseDouble(this.getLatitude()));
                eventLocation.setLongitude(Double.parseDouble(this.getLongitude()));
                // distanceTo gives metres, so the division truncates to whole kilometres. 100500 m
                // becomes 100, and in units "2" that is shown as 62.
                distanceKm = (int) (AppSettings.deviceLocation.distanceTo(eventLocation) / 1000);
            }
        }

        // kilometres to miles
        if (AppSettings.units.equals("2")) {
            return (int) (distanceKm * 0.62137);
        }
        return distanceKm;
    }

    public String getPlaceName() {
        return latitude + ", " + longitude;
    }

    public int getMarkerIcon() {
        return getMagnitudeIconForValue(getMagnitudeInfo().value);
    }

    public String getId() {
        return id;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getEventUrl() {
        if (id.isEmpty()) {
            // Without an id there is no URL to build. Otherwise the "[ID]" placeholder in the
            // configured template is replaced with the id.
            return "";
        }
        return AppSettings.getEndpoints().eventUrl.replace("[ID]", id);
    }

    public String getLongitude() {
        return longitude;
    }

    public String getDescription() {
        return description;
    }

    public String getRegion() {
        return region;
    }

    public Magnitude getMagnitudeInfo() {
        return magnitude;
    }

    public String getMode() {
        if (mode == null) {
            return "";
        }
        return mode;
    }

    public String getDepthText() {
        if (AppSettings.units.equals("2")) {
            return depthMiles;
        }
        return depthKm;
    }

    public int getQuality() {
        return quality;
    }

    /**
     * Uses the same thresholds as getMagnitudeIcon but takes a float and returns a separate set of
     * six ids.
     */
    public static int getMagnitudeIconForValue(float magnitude) {
        if (magnitude >= 7.0) {
            int MAGNITUDE_ICON_7PLUS = 2131231142;
            return MAGNITUDE_ICON_7PLUS;
        } else if (magnitude >= 6.0) {
            int MAGNITUDE_ICON_6       = 2131231141;
            return MAGNITUDE_ICON_6;
        } else if (magnitude >= 5.0) {
            int MAGNITUDE_ICON_5       = 2131231139;
            return MAGNITUDE_ICON_5;
        } else if (magnitude >= 4.0) {
            int MAGNITUDE_ICON_4       = 2131231137;
            return MAGNITUDE_ICON_4;
        } else if (magnitude >= 3.0) {
            int MAGNITUDE_ICON_3       = 2131231138;
            return MAGNITUDE_ICON_3;
        } else {
            int MAGNITUDE_ICON_2       = 2131231140;
            return MAGNITUDE_ICON_2;
        }
    }
}
