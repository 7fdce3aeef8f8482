package com.welnolia.healthok.smartring;

public final class R {
    private R() {
        // Placeholder.
    }
}
