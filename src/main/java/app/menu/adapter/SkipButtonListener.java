/*
 * Forwards a click on the skip button to the fragment's listener through onContinue, the same
 * callback the continue button uses, and does nothing without a listener.
 */
package app.menu.adapter;

import android.content.DialogInterface;

public final class SkipButtonListener implements DialogInterface.OnClickListener {
    public final UnsupportedWebViewDialogFragment dialog;

    public SkipButtonListener(UnsupportedWebViewDialogFragment dialog) {
        this.dialog = dialog;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        UnsupportedWebViewDialogFragment.WebViewDialogListener fragmentDialogListener = dialog.listener;
        if(fragmentDialogListener != null){
            fragmentDialogListener.onContinue(dialog);
        }
    }
}
