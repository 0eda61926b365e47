// Stand-in for the obfuscated maps Polyline k1.l_2 (maps library not available): the code only declares a
// list of them.
package k1;

public final class l_2 {
}
