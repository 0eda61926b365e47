/*
 * A plain pair of name and code strings, both starting empty.
 */
package app.weather;

public class Place {
    public String name = "";
    public String code = "";
}
