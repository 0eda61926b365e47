// Stand-in for kotlin.jvm.functions.Function2 (obfuscated h4, not served).
package h4;

public interface Function2<P1, P2, R> {
    R invoke(P1 p1, P2 p2);
}
