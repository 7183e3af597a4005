/*
 * Stand-in for SDL's BLE controller object (outside code that no registry serves): the pending
 * GATT operations, the current one and the controller's gatt.
 */
package org.libsdl.app;

import android.bluetooth.BluetoothGatt;

import java.util.LinkedList;

public final class HIDDeviceBLESteamController {
    /** Pending operations; also the lock for mCurrentOperation. */
    public final LinkedList<GattOperation> mOperations = new LinkedList<>();
    /** The operation being carried out. */
    public GattOperation mCurrentOperation;
    public BluetoothGatt mGatt;
}
