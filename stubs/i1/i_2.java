// Stand-in for the obfuscated maps UI settings i1.i_2 (maps library not available): nothing to set.
package i1;

public final class i_2 {
    /** Barra strumenti della mappa. */
    public void a(boolean enabled) {
    }

    /** Bottone "la mia posizione". */
    public void b(boolean enabled) {
    }

    /** Controlli di zoom. */
    public void c(boolean enabled) {
    }
}
