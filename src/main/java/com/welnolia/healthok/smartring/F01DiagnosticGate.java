/*
 * Diagnostics are on only when both the build flag and the user's consent are true.
 */
package com.welnolia.healthok.smartring;

final class F01DiagnosticGate {
    private F01DiagnosticGate() {
    }

    static boolean enabled(boolean buildEnabled, boolean userConsent) {
        return buildEnabled && userConsent;
    }
}
