package org.libsdl.app;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import app.artwork.ArtworkHelper;

public final class DummyEdit extends View implements View.OnKeyListener {
    public InputConnection ic;

    @Override // android.view.View
    public final boolean onCheckIsTextEditor() {
        // Returning true lets the soft keyboard attach to this view.
        return true;
    }

    @Override // android.view.View
    public final InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        // A new connection is made on every call and kept in ic, so onKey always uses the latest
        // one.
        SDLInputConnection connection = new SDLInputConnection(this, true);
        connection.mCommittedText = "";
        connection.mEditText = new EditText(ArtworkHelper.appContext);
        this.ic = connection;
        editorInfo.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        editorInfo.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
        return connection;
    }

    @Override // android.view.View.OnKeyListener
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // ic is null until the first onCreateInputConnection call.
        return SDLActivity.handleKeyEvent(keyCode, keyEvent, this.ic);
    }

    @Override // android.view.View
    public final boolean onKeyPreIme(int keyCode, KeyEvent keyEvent) {
        // Keyboard focus is dropped only when SDLActivity.mTextEdit exists and it is visible.
        if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            View view = SDLActivity.mTextEdit;
            if (view != null && view.getVisibility() == View.VISIBLE) {
                SDLActivity.onNativeKeyboardFocusLost();
            }
        }
        // The event always goes on to super, so it is never consumed here.
        return super.onKeyPreIme(keyCode, keyEvent);
    }

    public DummyEdit(Context context) {
        super(context);
    }
}
