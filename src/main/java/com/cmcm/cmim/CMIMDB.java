/*
 * Groups of integer constants: room, group, private and system types; a second type set bounded by
 * NONE and MAX; two account kinds; and message state flags.
 */
package com.cmcm.cmim;

public  final  class CMIMDB {

    public static final int CMIMDB_TYPE_ROOM = 1;
    public static final int CMIMDB_TYPE_GROUP = 2;
    public static final int CMIMDB_TYPE_PRIVATE = 3;
    public static final int CMIMDB_TYPE_SYSTEM = 4;


    public static final int CMA_DT_NONE = 0;
    public static final int CMA_DT_PRIVATE = 1;
    public static final int CMA_DT_SYSTEM = 2;
    public static final int CMA_DT_GROUP = 3;
    /**
     * MAX is one past the last kind, 4 after GROUP's 3.
     */
    public static final int CMA_DT_MAX = 4;


    public static final int CMAT_CMIM = 1;
    public static final int CMAT_RCIM = 2;

    /**
     * The flag values are distinct bits, so states combine with OR; for example, ACKED with
     * HANDLED gives 5.
     */
    public static final int CMIM_DBMESSAGE_STATE_FLAG_NONE = 0;
    public static final int CMIM_DBMESSAGE_STATE_FLAG_ACKED = 1;
    public static final int CMIM_DBMESSAGE_STATE_FLAG_DISPATCHED = 2;
    public static final int CMIM_DBMESSAGE_STATE_FLAG_HANDLED = 4;
}
