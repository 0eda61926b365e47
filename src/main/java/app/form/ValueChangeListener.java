/*
 * Callback interface that reports a changed value by its name.
 */
package app.form;

public interface ValueChangeListener {
    void onValueChanged(String name);
}
