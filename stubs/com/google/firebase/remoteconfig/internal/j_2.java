// Stand-in for Firebase Remote Config's obfuscated fetch handler constants (not served).
package com.google.firebase.remoteconfig.internal;

public class j_2 {
    /** The default minimum fetch interval: 12 hours, in seconds. */
    public static final long j = 43200L;
}
