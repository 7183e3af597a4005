package com.bravenor.phone;

import android.os.Bundle;

import app.artwork.ArtworkHelper;

import org.libsdl.app.SDLActivity;

/**
 * The game's activity: SDL's activity with the application context published for the engine
 * start, and the answer to the notification permission request handed to the waiting task.
 */
public final class DroiyanActivity extends SDLActivity {

    /** Set by {@link SelfUpdate#askNotify}; run once when request 7101 is answered. */
    public static Runnable pendingPermissionTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // SdlLaunchTask and the text-input view read it once SDL starts.
        ArtworkHelper.appContext = getApplicationContext();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Runnable task = pendingPermissionTask;
        if (requestCode == 7101 && task != null) {
            pendingPermissionTask = null;
            task.run();
        }
    }
}
