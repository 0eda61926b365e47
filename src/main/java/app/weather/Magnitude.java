/*
 * Holds a magnitude's raw text, parsed value and type, which default to "0.0", 0 and "ML".
 */
package app.weather;

import java.io.Serializable;

public class Magnitude implements Serializable {
    public String valueText;
    public float value = 0;
    public String type = "ML";

    public Magnitude() {
        valueText = "0.0";
    }
}
