package com.cm.kinfoc;

/**
 * What KInfocClientAssist queues for its consumer thread.
 */
public interface IRData {

    /** type 1: a batched row, 2: an activity start, 3: a service heartbeat, 4: an urgent row. */
    class InfocDataItemBase {
        public int type;
        public Object data;
    }
}
