/*
 * Hides the soft keyboard, either for an activity or for any context that is one.
 */
package com.lanmero.telecomksa.Utililties;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    /**
     * Hides the soft keyboard of the view that has the focus, if any.
     */
    public static void hide(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view there is no window token to pass, so the keyboard is left as it is.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Same as hide, when the context is an Activity; otherwise nothing happens.
     */
    public static void hideKeyboard(Context context) {
        if (context instanceof Activity) {
            // Any other context, such as the application, is ignored without error.
            hide((Activity) context);
        }
    }
}
