/*
 * Stand-in for the F01 ring, a device, over Robolectric's Bluetooth shadows. It advertises under
 * the name, MAC and RSSI it is given, serves service DC00 with DC01 (notify) and DC02 (write and
 * notify), accepts their subscriptions, records every frame written to DC02 and sends the frames
 * it is handed. It makes up no frames. Like a phone's stack, it delivers every GATT callback
 * later on the main looper, never inside the caller's own call.
 */
package com.welnolia.healthok.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public final class F01Ring {
    private static final UUID CCCD = uuid("2902");

    /** Every frame written to DC02, in order. */
    public final List<String> received = new ArrayList<>();
    /** Told of each frame as it is written to DC02. */
    public Consumer<String> onReceived = frame -> { };

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final BluetoothGattService service =
            new BluetoothGattService(uuid("dc00"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic dc01 = characteristic("dc01",
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    private final BluetoothGattCharacteristic dc02 = characteristic("dc02",
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final Set<UUID> subscribed = new HashSet<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;

    /** Starts advertising: running scans hear it now, scans started later at once. */
    public void advertise(String name, String macAddress, int rssi) {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication()
                .getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(macAddress);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream advertisement = new ByteArrayOutputStream();
        advertisement.write(nameBytes.length + 1);
        advertisement.write(ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE);
        advertisement.write(nameBytes, 0, nameBytes.length);
        ScanResult result = new ScanResult(device,
                ScanRecord.parseFromBytes(advertisement.toByteArray()), rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        for (ScanCallback scan : scanner.getScanCallbacks()) {
            later(() -> scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
        }
        scanner.addScanResult(result);
    }

    /** Sends a frame as a notification on "DC01" or "DC02", which must be subscribed. */
    public void send(String channel, String frame) {
        BluetoothGattCharacteristic characteristic = "DC01".equals(channel) ? dc01 : dc02;
        if (!subscribed.contains(characteristic.getUuid())) {
            throw new IllegalStateException(channel + " is not subscribed");
        }
        BluetoothGatt link = gatt;
        BluetoothGattCallback callback = phone;
        byte[] value = frame.getBytes(StandardCharsets.US_ASCII);
        later(() -> callback.onCharacteristicChanged(link, characteristic, value));
    }

    /** Drops the link with the given GATT status. */
    public void drop(int status) {
        BluetoothGatt link = gatt;
        BluetoothGattCallback callback = phone;
        subscribed.clear();
        later(() -> callback.onConnectionStateChange(link, status,
                BluetoothProfile.STATE_DISCONNECTED));
    }

    /** A phone's connectGatt reached this ring: the link comes up and DC00 is served. */
    private void accept(BluetoothGatt link) {
        ShadowBluetoothGatt shadow = shadowOf(link);
        BluetoothGattCallback callback = shadow.getGattCallback();
        gatt = link;
        phone = callback;
        subscribed.clear();
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(dc01);
        shadow.allowCharacteristicNotification(dc02);
        // The shadow answers inside discoverServices, writeDescriptor and writeCharacteristic;
        // this relay hands each answer on later instead.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                later(() -> callback.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                later(() -> callback.onServicesDiscovered(g, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor,
                                          int status) {
                subscribed.add(descriptor.getCharacteristic().getUuid());
                later(() -> callback.onDescriptorWrite(g, descriptor, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g,
                                              BluetoothGattCharacteristic written, int status) {
                String frame = new String(written.getValue(), StandardCharsets.US_ASCII);
                received.add(frame);
                onReceived.accept(frame);
                later(() -> callback.onCharacteristicWrite(g, written, status));
            }
        });
        later(() -> callback.onConnectionStateChange(link, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED));
    }

    private BluetoothGattCharacteristic characteristic(String id, int properties,
                                                       int permissions) {
        BluetoothGattCharacteristic characteristic =
                new BluetoothGattCharacteristic(uuid(id), properties, permissions);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    private void later(Runnable callback) {
        mainHandler.post(callback);
    }

    private static UUID uuid(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }
}
