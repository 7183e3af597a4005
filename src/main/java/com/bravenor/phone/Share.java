package com.bravenor.phone;

import app.artwork.DialogTask;

import android.app.Activity;

/**
 * Entry point for sharing a piece of text.
 */
public final class Share {

    /**
     * Posts sharing of {@code text} to the UI thread.
     *
     * @return true if it was posted; false for a missing activity, a null, empty or
     *         over-long text, or if posting failed.
     */
    public static boolean text(Activity activity, String text) {
        if (activity == null || text == null || text.isEmpty()) return false;
        if (text.length() > 4000) return false; // longest text accepted
        try {
            // Only the posting happens here; true does not mean the share itself succeeded.
            activity.runOnUiThread(new DialogTask(text, activity, 1));
            return true;
        } catch (Throwable t) {
            return false; // never crash the caller
        }
    }
}
