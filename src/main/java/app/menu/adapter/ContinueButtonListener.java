/*
 * Forwards a click on the dialog's continue button to the owning fragment's listener through
 * onContinue, doing nothing if no listener is attached.
 */
package app.menu.adapter;

import android.content.DialogInterface;

public final class ContinueButtonListener implements DialogInterface.OnClickListener {
    public final UnsupportedWebViewDialogFragment dialog ;

    public ContinueButtonListener(UnsupportedWebViewDialogFragment dialog){
        this.dialog = dialog;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The listener is read at click time, so one set after this object was built is still
        // used.
        UnsupportedWebViewDialogFragment.WebViewDialogListener fragmentDialogListener = dialog.listener;
        if(fragmentDialogListener != null){
            fragmentDialogListener.onContinue(dialog);
        }
    }
}
