// Stand-in for kotlin.Unit (obfuscated x3, not served): the one "no value" result.
package x3;

public final class Unit {
    public static final Unit INSTANCE = new Unit();

    private Unit() {
    }
}
