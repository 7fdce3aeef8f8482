/*
 * Maps a characteristic's Android GATT property bits to the write type, callback expectation,
 * subscription descriptor value and retry rules used for the ring's command and report channels.
 * Honor and Huawei devices, matched by trimmed manufacturer name ignoring case, get one special
 * case: a characteristic offering only write-with-response is written without response.
 */
package com.welnolia.healthok.smartring;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

final class GattCapabilityPolicy {

    private GattCapabilityPolicy() {
    }

    static int commandWriteType(int properties) {
        return commandWriteType(properties, null);
    }

    /**
     * Returns -1 when neither write property is set, which writeTypeNeedsCallback treats as
     * needing no callback; properties with both WRITE and WRITE_NO_RESPONSE yield no-response on
     * any phone.
     */
    static int commandWriteType(int properties, String manufacturer) {
        if (usesHonorHuaweiNoResponseOverride(properties, manufacturer)) {
            return BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
            return BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
            return BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        }
        return -1;
    }

    /**
     * Uses the one-argument overload, so the Honor/Huawei override never applies here.
     */
    static boolean commandWriteNeedsCallback(int properties) {
        return writeTypeNeedsCallback(commandWriteType(properties));
    }

    static boolean supportsCommandChannel(int properties) {
        return (properties & (
                BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
    }

    static boolean supportsReportChannel(int properties) {
        return hasNotify(properties);
    }

    static boolean usesHonorHuaweiNoResponseOverride(int properties, String manufacturer) {
        return isHonorHuawei(manufacturer)
                && (properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                && (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0;
    }

    static boolean allowsMissingCallbackSuccessFallback(int properties, String manufacturer) {
        return isHonorHuawei(manufacturer)
                && writeTypeNeedsCallback(commandWriteType(properties, manufacturer));
    }

    static boolean isHonorHuawei(String manufacturer) {
        String normalized = manufacturer == null ? "" : manufacturer.trim();
        return "honor".equalsIgnoreCase(normalized) || "huawei".equalsIgnoreCase(normalized);
    }

    static boolean writeTypeNeedsCallback(int writeType) {
        return writeType == BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
    }

    /**
     * When started is true no retry is offered; otherwise the attempt limit below decides, with
     * started passed as the terminal flag.
     */
    static boolean shouldRetryCommandWrite(boolean started, int priorAttempts, boolean live, String sourceFrame) {
        if (started) {
            return false;
        }
        return shouldRetryCommandWrite(started, priorAttempts);
    }

    static boolean shouldRetryCommandWrite(boolean terminalFailure, int priorAttempts) {
        // Allows at most three retries: prior attempts 0, 1 and 2 retry, 3 does not.
        return !terminalFailure && priorAttempts < 3;
    }

    static boolean isMatchingProtocolAck(String pendingCommand, String flag, String command) {
        // An ACK matches only when its flag is "02" and its command equals the pending one; a null
        // pending command never matches.
        return pendingCommand != null && pendingCommand.equals(command) && "02".equals(flag);
    }

    static byte[] reportSubscriptionValue(int properties) {
        // Notify wins when both notify and indicate are set; null means the characteristic cannot
        // report.
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            return BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            return BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        }
        return null;
    }

    private static boolean hasNotify(int properties) {
        return (properties & (
                BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0;
    }
}
