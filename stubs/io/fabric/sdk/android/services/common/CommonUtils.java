// Stand-in for Fabric (io.fabric.sdk.android, not served by any registry; the first commit calls it both by real
// and by shrunk member names): d(message) is the shrunk
// logOrThrowIllegalStateException; here it logs nothing and throws nothing, as in a release build.
package io.fabric.sdk.android.services.common;

public class CommonUtils {
    public static void d(String message) {
    }
}
