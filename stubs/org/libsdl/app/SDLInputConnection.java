/*
 * Stand-in for SDL's input connection (outside code that no registry serves): the fields the
 * text-input view sets, and the committed text kept in mCommittedText.
 */
package org.libsdl.app;

import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.widget.EditText;

public class SDLInputConnection extends BaseInputConnection {
    public EditText mEditText;
    /** The text committed so far. */
    public String mCommittedText;

    public SDLInputConnection(View targetView, boolean fullEditor) {
        super(targetView, fullEditor);
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        mCommittedText = mCommittedText + text;
        return super.commitText(text, newCursorPosition);
    }
}
