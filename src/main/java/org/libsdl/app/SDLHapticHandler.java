package org.libsdl.app;

import java.util.ArrayList;

public class SDLHapticHandler {
    public final ArrayList<SDLHaptic> mHaptics;

    /**
     * Linear search that returns the first entry whose device_id equals id, or null if none matches.
     */
    public SDLHaptic getHaptic(int id) {
        int size = mHaptics.size();
        for (int index = 0; index < size; index++) {
            SDLHaptic entry = mHaptics.get(index);
            if (entry.device_id == id) {
                return entry;
            }
        }
        return null;
    }

    /**
     * intensity is ignored here: a found entry vibrates for length, and unknown ids do nothing.
     */
    public void run(int id, float intensity, int length) {
        SDLHaptic entry = getHaptic(id);
        if (entry != null) {
            entry.vib.vibrate(length);
        }
    }

    public SDLHapticHandler(int variant) {
        this.mHaptics = new ArrayList<>();
    }
}
