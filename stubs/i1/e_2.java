// Stand-in for the obfuscated maps ready callback i1.e_2 (maps library not available).
package i1;

public interface e_2 {
    void a(c_2 googleMap);
}
