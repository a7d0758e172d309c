/*
 * A ProgressDialog with a static show helper that sets the message, indeterminate mode and cancel
 * behaviour, then shows the dialog.
 */
package com.lanmero.telecomksa.Utililties;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A small "please wait" dialog.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    /**
     * Builds the dialog, shows it and returns it; the caller dismisses it.
     */
    public static LoadingDialog show(Context context, CharSequence message, boolean indeterminate,
                                     boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        // A null listener means cancelling only closes the dialog.
        dialog.setOnCancelListener(cancelListener);
        // Already showing when returned, so the caller only keeps the reference in order to
        // dismiss it later.
        dialog.show();
        return dialog;
    }
}
