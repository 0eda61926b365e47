// Stand-in for the obfuscated maps BitmapDescriptor k1.a_2 (maps library not available): the image's resource id.
package k1;

public final class a_2 {
    public final int resourceId;

    a_2(int resourceId) {
        this.resourceId = resourceId;
    }
}
