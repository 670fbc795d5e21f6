// Stand-in for Fabric (io.fabric.sdk.android, not served by any registry; the first commit calls it both by real
// and by shrunk member names): logOrThrowIllegalStateException(message)
// logs nothing and throws nothing here, as in a release build.
package io.fabric.sdk.android.services.common;

public class CommonUtils {
    public static void logOrThrowIllegalStateException(String message) {
    }
}
