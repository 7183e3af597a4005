/*
 * Stand-in for SDL's BLE controller object (outside code that no registry serves): the pending
 * GATT operations, the current one and the controller's gatt.
 */
package org.libsdl.app;

import android.bluetooth.BluetoothGatt;

import java.util.LinkedList;

public final class f {
    /** Pending operations; also the lock for k. */
    public final LinkedList<e> j = new LinkedList<>();
    /** The operation being carried out. */
    public e k;
    public BluetoothGatt d;
}
