package app.model;

/**
 * A zone entry of the zone list: priority 100 is a country, -1 the separator, 2 the distance
 * entry.
 */
public class FilterSettings {
    public String code = "";
    public String name = "";
    public int iconResId = 0;
    public int priority = 0;
    public int distance = 0;
    public int maxQuality = 0;
    public boolean selected = false;
}
