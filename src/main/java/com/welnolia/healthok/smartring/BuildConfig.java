package com.welnolia.healthok.smartring;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.welnolia.healthok.smartring";
    public static final String BUILD_TYPE = "release";
    public static final boolean SMART_RING_ENABLED = true;
    public static final boolean SMART_RING_REALTIME_ENABLED = true;
    public static final boolean SMART_RING_HISTORY_SYNC_ENABLED = true;
    public static final boolean SMART_RING_HISTORY_DELETE_ACK_ENABLED = true;
    public static final boolean F01_BLE_ONLY_TEMP_SESSION_ENABLED = false;
    public static final boolean F01_DIAGNOSTIC_PAGE_ENABLED = false;
}
