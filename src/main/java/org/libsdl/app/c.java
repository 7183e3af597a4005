package org.libsdl.app;

import android.Manifest;
import android.app.Activity;
import android.util.Log;

import com.bravenor.phone.SelfUpdate;

import java.util.LinkedList;

public final class c implements Runnable {
    public final int a;
    public final Object b;

    public c(int kind, Object target) {
        this.a = kind;
        this.b = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kinds 0 and 1 treat b as an f; any other kind treats it as the Activity asking for
        // notifications.
        switch (this.a) {
            case 0:
                f handler = (f) this.b;
                LinkedList queue = handler.j;
                // handler.k is read while holding the lock on handler.j.
                synchronized (queue) {
                    e operation = handler.k;
                    if (operation != null) {
                        operation.a();
                        return;
                    } else {
                        Log.e("hidapi", "Current operation null in executor?");
                        return;
                    }
                }
            case 1:
                ((f) this.b).d.discoverServices();
                return;
            default:
                // If the request throws, askingPermission is cleared so SelfUpdate.install stops
                // using a worker thread.
                try {
                    ((Activity) this.b).requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7101);
                    return;
                } catch (Throwable ignored) {
                    SelfUpdate.askingPermission = false;
                    return;
                }
        }
    }
}
