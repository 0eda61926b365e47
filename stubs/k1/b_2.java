// Stand-in for the obfuscated maps BitmapDescriptorFactory k1.b_2 (maps library not available).
package k1;

public final class b_2 {
    private b_2() {
    }

    /** fromResource */
    public static a_2 c(int resourceId) {
        return new a_2(resourceId);
    }
}
