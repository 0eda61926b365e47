// Stand-in for the obfuscated maps Polygon k1.m_2 (maps library not available): the code only declares a
// list of them.
package k1;

public final class m_2 {
}
