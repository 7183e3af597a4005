/*
 * Runnable posted to the UI thread that acts on kind: run a BLE controller's current GATT
 * operation, start GATT service discovery, or request the notification permission for SelfUpdate.
 */
package org.libsdl.app;

import android.Manifest;
import android.app.Activity;
import android.util.Log;

import com.bravenor.phone.SelfUpdate;

import java.util.LinkedList;

public final class UiThreadTask implements Runnable {
    public final int kind;
    public final Object target;

    public UiThreadTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kinds 0 and 1 take a BLE controller; other kinds treat target as the Activity asking for
        // notifications.
        switch (this.kind) {
            case 0:
                HIDDeviceBLESteamController controller = (HIDDeviceBLESteamController) this.target;
                LinkedList queue = controller.mOperations;
                // mCurrentOperation is read while holding the lock on mOperations.
                synchronized (queue) {
                    GattOperation operation = controller.mCurrentOperation;
                    // A missing current operation is only logged; nothing else from the queue is
                    // started in its place.
                    if (operation != null) {
                        operation.run();
                        return;
                    } else {
                        Log.e("hidapi", "Current operation null in executor?");
                        return;
                    }
                }
            // The discovery result arrives later through the GATT callback, not here.
            case 1:
                ((HIDDeviceBLESteamController) this.target).mGatt.discoverServices();
                return;
            default:
                // Any kind other than 0 or 1 lands here, so a target that is not an Activity
                // throws and is handled like a failed request.
                try {
                    ((Activity) this.target).requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7101);
                    return;
                } catch (Throwable ignored) {
                    // Clearing the flag makes SelfUpdate.install run the install directly again
                    // instead of on a worker thread.
                    SelfUpdate.askingPermission = false;
                    return;
                }
        }
    }
}
