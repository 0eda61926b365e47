// Stand-in for com.google.android.gms.maps.CameraUpdate (maps library not available): a camera move, which the stand-in map does not draw.
package com.google.android.gms.maps;

public final class CameraUpdate {
}
