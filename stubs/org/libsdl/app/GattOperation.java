/*
 * Stand-in for one of SDL's GATT operations (outside code that no registry serves): reading one
 * characteristic on the gatt it was made for.
 */
package org.libsdl.app;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public final class GattOperation {
    public final BluetoothGatt gatt;
    public final BluetoothGattCharacteristic characteristic;

    public GattOperation(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        this.gatt = gatt;
        this.characteristic = characteristic;
    }

    /** Carries the operation out. */
    public void run() {
        gatt.readCharacteristic(characteristic);
    }
}
