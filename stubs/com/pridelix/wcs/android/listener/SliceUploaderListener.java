// Stand-in for the WCS cloud storage upload SDK (com.pridelix.wcs.android, not served by any registry; the first commit
// overrides it under shrunk member names): the callbacks of a sliced upload. a(result) it succeeded, a(errors) it failed,
// a(uploaded, total) its progress.
package com.pridelix.wcs.android.listener;

import org.json.JSONObject;

import java.util.HashSet;

public interface SliceUploaderListener {
    void a(JSONObject result);

    void a(HashSet<String> errors);

    void a(long uploaded, long total);
}
