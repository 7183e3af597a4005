/*
 * Plays a one-shot vibration on the haptic with the given id, with strength scaled from intensity.
 * Zero intensity, or an amplitude that rounds below 1, cancels vibration instead. Unknown ids are
 * ignored.
 */
package org.libsdl.app;

import android.os.VibrationEffect;
import android.util.Log;

public final class SDLHapticHandler_API26 extends SDLHapticHandler {
    public SDLHapticHandler_API26(int variant) {
        super(variant);
    }

    @Override // org.libsdl.app.SDLHapticHandler
    public final void run(int id, float intensity, int length) {
        SDLHaptic entry = getHaptic(id);
        if (entry != null) {
            Log.d("SDL", "Rtest: Vibe with intensity " + intensity + " for " + length);
            if (intensity == 0.0f) {
                SDLHaptic current = getHaptic(id);
                if (current != null) {
                    current.vib.cancel();
                    return;
                }
                return;
            }
            // Intensity scales MAX_AMPLITUDE (255) and is clamped to it: 0.5 gives round(127.5) =
            // 128, 1.2 gives 306 and becomes 255, and 0.001 gives 0, which cancels.
            int amplitude = Math.round(VibrationEffect.MAX_AMPLITUDE * intensity);
            if (amplitude > VibrationEffect.MAX_AMPLITUDE) {
                amplitude = VibrationEffect.MAX_AMPLITUDE;
            }
            if (amplitude < 1) {
                SDLHaptic current = getHaptic(id);
                if (current != null) {
                    current.vib.cancel();
                    return;
                }
                return;
            } else {
                try {
                    entry.vib.vibrate(VibrationEffect.createOneShot(length, amplitude));
                    return;
                } catch (Exception ignored) {
                    entry.vib.vibrate(length);
                    return;
                }
            }
        }
    }
}
