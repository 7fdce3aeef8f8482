/*
 * Keeps at most one pending bind credential, built by capture from a validated 12-hex-digit device
 * identity plus the model, and handed out once by consume, which also empties the slot. Every
 * method touching the pending slot is synchronized on the store. If either check in capture
 * throws, the assignment never runs, so any earlier pending credential stays in place.
 */
package com.welnolia.healthok.smartring;

import java.util.Locale;

/** Holds a one-shot BLE MAC credential until it is consumed. */
final class BindCredentialStore {
    static final String SCHEME = "ble_mac_v1";

    static final class Credential {
        final String scheme = SCHEME;
        final String value;
        final String model;

        Credential(String value, String model) {
            this.value = value;
            this.model = model;
        }
    }

    private Credential pending;

    synchronized void capture(String stableDeviceIdentity, String model) {
        pending = new Credential(normalize(stableDeviceIdentity), normalizeModel(model));
    }

    synchronized Credential consume() {
        Credential credential = pending;
        pending = null;
        return credential;
    }

    synchronized void clear() {
        pending = null;
    }

    synchronized boolean hasPending() {
        return pending != null;
    }

    /**
     * Strips colons and hyphens and upper-cases, so "aa:bb-cc:dd:ee:f0" becomes "AABBCCDDEEF0". A
     * null input becomes the empty string and is then rejected like any other result that is not
     * exactly 12 hex digits.
     */
    static String normalize(String stableDeviceIdentity) {
        String value = stableDeviceIdentity == null
            ? ""
            : stableDeviceIdentity.replace(":", "").replace("-", "").toUpperCase(Locale.ROOT);
        if (!value.matches("[0-9A-F]{12}")
            || "000000000000".equals(value)
            || "FFFFFFFFFFFF".equals(value)) {
            throw new IllegalArgumentException("INVALID_STABLE_DEVICE_IDENTITY");
        }
        // Reject multicast addresses (low bit of the first octet set).
        if ((Integer.parseInt(value.substring(0, 2), 16) & 1) != 0) {
            throw new IllegalArgumentException("INVALID_STABLE_DEVICE_IDENTITY");
        }
        return value;
    }

    /**
     * Only the exact, case-sensitive model string "F01" passes.
     */
    private static String normalizeModel(String model) {
        if (!"F01".equals(model)) {
            throw new IllegalArgumentException("UNSUPPORTED_MODEL");
        }
        return model;
    }
}
