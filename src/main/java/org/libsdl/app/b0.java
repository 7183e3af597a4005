package org.libsdl.app;

import java.util.ArrayList;

public class b0 {
    public final ArrayList a;

    /**
     * Linear search that returns the first entry whose a equals id, or null if none matches.
     */
    public a0 a(int id) {
        ArrayList list = this.a;
        int size = list.size();
        for (int index = 0; index < size; index++) {
            a0 entry = (a0) list.get(index);
            if (entry.a == id) {
                return entry;
            }
        }
        return null;
    }

    /**
     * intensity is ignored here: a found entry vibrates for length, and unknown ids do nothing.
     */
    public void b(int id, float intensity, int length) {
        a0 entry = a(id);
        if (entry != null) {
            entry.c.vibrate(length);
        }
    }

    public b0(int variant) {
        this.a = new ArrayList();
    }
}
