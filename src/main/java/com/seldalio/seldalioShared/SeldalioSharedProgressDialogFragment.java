/*
 * Shows an indeterminate ProgressDialog inside a DialogFragment, with a message passed through its
 * arguments Bundle. A missing or empty message falls back to R.string.please_wait_message. The
 * dialog cannot be canceled unless "cancelable" is true, and the back key is consumed either way.
 */
package com.seldalio.seldalioShared;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;

public class SeldalioSharedProgressDialogFragment extends DialogFragment {

    /**
     * Stores no "cancelable" flag, so onCreateDialog reads false and locks the dialog.
     */
    public static SeldalioSharedProgressDialogFragment instance(String message)
    {
        SeldalioSharedProgressDialogFragment df = new SeldalioSharedProgressDialogFragment();

        Bundle args = new Bundle();
        args.putString("pd_message", message);
        df.setArguments(args);

        return df;
    }

    /**
     * Passing true skips the lock in onCreateDialog, but the key listener still blocks the back
     * key.
     */
    public static SeldalioSharedProgressDialogFragment instance(String message, boolean cancelable)
    {
        SeldalioSharedProgressDialogFragment df = new SeldalioSharedProgressDialogFragment();

        Bundle args = new Bundle();
        args.putString("pd_message", message);
        args.putBoolean("cancelable", cancelable);
        df.setArguments(args);

        return df;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String message = getArguments().getString("pd_message");
        // Both null and "" fall back to the default text.
        if(message == null || message.length() == 0)
            message = getString(R.string.please_wait_message);

        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.SeldalioAppCompat_AlertDialog);
        ProgressDialog progressDialog = new ProgressDialog(ctw);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);


        if(getArguments().getBoolean("cancelable", false) == false)
        {
            setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        progressDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the back key, so back never dismisses the dialog, even
                // when "cancelable" is true.
                if(keyCode ==  KeyEvent.KEYCODE_BACK)
                    return true;
                return false;
            }
        });

        return progressDialog;
    }
}
