package com.welnolia.healthok.smartring;

import android.os.Build;

/** Handles a characteristic callback only from the variant that matches the running SDK level (33+ or older). */
final class CharacteristicCallbackGate {
    private CharacteristicCallbackGate() {
    }

    /**
     * On 33 (TIRAMISU) and up only the api33Callback variant is handled, and below 33 only the
     * other one.
     */
    static boolean shouldHandle(int sdkInt, boolean api33Callback) {
        return (sdkInt >= Build.VERSION_CODES.TIRAMISU) == api33Callback;
    }
}
