// Stand-in for the Tencent AV SDK (com.tencent.av, native, not served by any registry): which video of which member a view asks for.
package com.tencent.av.sdk;

public class AVView {
    public int videoSrcType;
    public int viewSizeType;
}
