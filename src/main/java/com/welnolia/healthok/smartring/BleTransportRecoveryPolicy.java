package com.welnolia.healthok.smartring;

/** BLE transport recovery limits. */
final class BleTransportRecoveryPolicy {
    static final int MAX_INITIAL_CONNECTION_RETRIES = 1;
    static final long INITIAL_CONNECTION_RETRY_DELAY_MS = 750L;
    static final long CONNECT_CALLBACK_TIMEOUT_MS = 30_000L;
    static final long SERVICE_DISCOVERY_TIMEOUT_MS = 20_000L;
    static final long SUBSCRIPTION_TIMEOUT_MS = 30_000L;
    /** Highest SDK level that uses the legacy connectGatt call. */
    static final int LEGACY_CONNECT_GATT_MAX_SDK = 22;

    private BleTransportRecoveryPolicy() {}

    /** Retry only a transient GATT setup failure, a limited number of times, while the session runs. */
    static boolean shouldRetryInitialConnection(int status, int attemptIndex, boolean sessionStopped) {
        return !sessionStopped
            && attemptIndex < MAX_INITIAL_CONNECTION_RETRIES
            && isTransientInitialConnectionStatus(status);
    }

    // GATT status 8 = connection timeout, 19 = terminated by peer, 133 = generic GATT error.
    static boolean isTransientInitialConnectionStatus(int status) {
        return status == 8
            || status == 19
            || status == 133;
    }

    /**
     * True for 22 and below, false from 23 up.
     */
    static boolean usesLegacyConnectGatt(int sdkInt) {
        return sdkInt <= LEGACY_CONNECT_GATT_MAX_SDK;
    }
}
