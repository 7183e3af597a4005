package org.libsdl.app;

import android.os.Vibrator;

/**
 * b0.a matches entries by a, and b0 and c0 vibrate through c.
 */
public final class a0 {
    public int a;
    public String b;
    public Vibrator c;
}
