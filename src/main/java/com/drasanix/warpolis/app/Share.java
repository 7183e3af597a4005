/*
 * Validates a text and schedules a runnable on the UI thread to share it, reporting whether
 * scheduling happened.
 */
package com.drasanix.warpolis.app;

import app.artwork.DialogTask;

import android.app.Activity;

/** Compartilhamento de texto pelo seletor do Android. */
public final class Share {

    /** Dispara o compartilhamento de um texto no UI thread. Retorna true se foi
     *  agendado. */
    public static boolean text(final Activity act, final String text) {
        // Null, empty or over-long input is rejected without scheduling; for example, 4001
        // characters returns false, while 4000 is accepted.
        if (act == null || text == null || text.isEmpty() || text.length() > 4000) return false;
        try {
            act.runOnUiThread(new DialogTask(text, act, 1));
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
