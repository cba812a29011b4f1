package com.b.a.a.queue;

/**
 * Constants of the dispatcher and the network. LOAD and SEND are EventDispatcher's handler keys;
 * each handler returns the key of the one to run next.
 */
public class EventPriority {
    public static final Integer DEFAULT = 0;
    public static final Integer LOAD = 1;
    public static final Integer SEND = 2;
    public static final Integer LOADED = SEND;
    public static final Integer SEND_DONE = LOAD;
    /** Nothing stored: load again after the next wait. */
    public static final Integer RESTORE_FAILED = LOAD;

    public static final Integer WIFI = 1;
    public static final Integer MOBILE_3G = 3;
    public static final Integer MOBILE_4G = 4;

    /** The longest serialized packet; the payload travels in a GET query. */
    public static final Integer MAX_PACKAGE_LENGTH = 4096;
    /** Below this length of the pending JSON, QueueStateLoader loads more from storage. */
    public static final Integer MIN_PENDING_LENGTH = 1024;
}
