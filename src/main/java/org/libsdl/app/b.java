/*
 * Nine-method interface; b, d and e take byte arrays, g yields a UsbDevice.
 */
package org.libsdl.app;

import android.hardware.usb.UsbDevice;

public interface b {
    void a(boolean value);

    int b(byte[] data);

    int c();

    void close();

    int d(byte[] data);

    boolean e(byte[] data);

    boolean f();

    UsbDevice g();

    void shutdown();
}
