package org.libsdl.app;

import android.os.Vibrator;

/**
 * SDLHapticHandler.getHaptic matches entries by device_id, and both handlers vibrate through vib.
 */
public final class SDLHaptic {
    public int device_id;
    public String name;
    public Vibrator vib;
}
