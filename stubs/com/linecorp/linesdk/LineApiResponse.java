// Stand-in for the LINE login SDK (com.linecorp.linesdk, not served by any registry; the first commit calls its
// obfuscated internals by name): the response of a call: a the code, b the error,
// a() whether it succeeded, b() its data.
package com.linecorp.linesdk;

public class LineApiResponse<R> {
    public final LineApiResponseCode a;
    public final LineApiError b;
    private final R data;

    private LineApiResponse(LineApiResponseCode code, R data, LineApiError error) {
        this.a = code;
        this.data = data;
        this.b = error;
    }

    public static <T> LineApiResponse<T> createAsError(LineApiResponseCode code, LineApiError error) {
        return new LineApiResponse<>(code, null, error);
    }

    public boolean a() {
        return a == LineApiResponseCode.SUCCESS;
    }

    public R b() {
        if (!a()) {
            throw new IllegalStateException("response data is not available: " + a);
        }
        return data;
    }
}
