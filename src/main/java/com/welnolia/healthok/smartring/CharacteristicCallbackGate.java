package com.welnolia.healthok.smartring;

/** Handles a characteristic callback only from the variant that matches the running SDK level (33+ or older). */
final class CharacteristicCallbackGate {
    private CharacteristicCallbackGate() {
    }

    /**
     * 0x21 is 33, so on 33+ only the api33Callback variant is handled, and below 33 only the other
     * one.
     */
    static boolean shouldHandle(int sdkInt, boolean api33Callback) {
        return (sdkInt >= 0x21) == api33Callback;
    }
}
