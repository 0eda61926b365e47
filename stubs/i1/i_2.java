// Stand-in for the obfuscated maps UI settings i1.i_2 (maps library not available): keeps the flags.
package i1;

public final class i_2 {
    public boolean mapToolbarEnabled = true;
    public boolean myLocationButtonEnabled = true;
    public boolean zoomControlsEnabled = false;

    /** Barra strumenti della mappa. */
    public void a(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    /** Bottone "la mia posizione". */
    public void b(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    /** Controlli di zoom. */
    public void c(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
