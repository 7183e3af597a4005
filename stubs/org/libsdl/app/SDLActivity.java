/*
 * Stand-in for SDL's Java activity (outside code that no registry serves). It keeps only the
 * members this project calls; there is no native engine here, so nativeRunMain just returns.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import app.artwork.SdlLaunchTask;

public class SDLActivity extends Activity {
    /** The running activity. */
    public static SDLActivity mSingleton;
    /** The SDL thread, which runs the engine's main. */
    public static Thread mSDLThread;
    /** The text-input view, while text input is shown. */
    public static View mTextEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        mSDLThread = new Thread(new SdlLaunchTask(1), "SDLThread");
        mSDLThread.start();
    }

    /** The libraries to load; the engine is the last one. */
    public String[] getLibraries() {
        return new String[]{"SDL2", "main"};
    }

    /** The engine's native main: no engine here, so it only logs and returns. */
    public static int nativeRunMain(String library, String function, String[] arguments) {
        Log.v("SDL", "stand-in main: " + function + " from " + library);
        return 0;
    }

    /** A printable key going down is committed as text to the connection; other keys are not handled. */
    public static boolean handleKeyEvent(int keyCode, KeyEvent event, InputConnection connection) {
        if (connection == null || event.getAction() != KeyEvent.ACTION_DOWN || !event.isPrintingKey()) {
            return false;
        }
        return connection.commitText(String.valueOf((char) event.getUnicodeChar()), 1);
    }

    /** Hides the text-input view and the soft keyboard. */
    public static void onNativeKeyboardFocusLost() {
        View view = mTextEdit;
        if (view != null) {
            view.setVisibility(View.GONE);
            ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
