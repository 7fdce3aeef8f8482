/*
 * Starts a characteristic write with the value-passing writeCharacteristic on API 33 and later,
 * while older releases and Honor or Huawei devices set write type and value on the characteristic
 * first. True means only that the write was started.
 */
package com.welnolia.healthok.smartring;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;

final class GattCharacteristicWriteCompat {

    private GattCharacteristicWriteCompat() {
    }

    static boolean start(
            BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic,
            byte[] value,
            int writeType
    ) {
        // The newer call returns a status code, so only BluetoothStatusCodes.SUCCESS counts as
        // started.
        if (usesValueWriteApi(Build.VERSION.SDK_INT, Build.MANUFACTURER)) {
            return gatt.writeCharacteristic(characteristic, value, writeType)
                    == BluetoothStatusCodes.SUCCESS;
        }
        characteristic.setWriteType(writeType);
        characteristic.setValue(value);
        return gatt.writeCharacteristic(characteristic);
    }

    static boolean usesValueWriteApi(int apiLevel, String manufacturer) {
        return apiLevel >= Build.VERSION_CODES.TIRAMISU
                && !GattCapabilityPolicy.isHonorHuawei(manufacturer);
    }
}
