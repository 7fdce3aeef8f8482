/*
 * Checked exception carrying a short rejection code beside its readable message.
 */
package com.welnolia.healthok.smartring;

public final class ProtocolException extends Exception {
    public final String code;
    public ProtocolException(String code, String message) {
        super(message);
        this.code = code;
    }
}
