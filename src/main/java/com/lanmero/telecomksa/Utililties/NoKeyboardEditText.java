/*
 * An EditText that never opens the soft keyboard, so digits come only from the dialpad.
 */
package com.lanmero.telecomksa.Utililties;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText for the dialpad: it takes focus and shows a cursor but never opens the soft keyboard.
 */
public class NoKeyboardEditText extends EditText {

    public NoKeyboardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setShowSoftInputOnFocus exists only from API 21; older devices rely on
            // onCheckIsTextEditor alone.
            setShowSoftInputOnFocus(false);
        }
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Returning false tells the input method framework this view is not a text editor, so no
        // keyboard attaches to it.
        return false;
    }
}
