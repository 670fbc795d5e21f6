// Stand-in for the WCS cloud storage upload SDK (com.pridelix.wcs.android, not served by any registry): the request of a
// one-piece upload, as its progress callback names it.
package com.pridelix.wcs.android.internal;

public class UploadFileRequest {
}
