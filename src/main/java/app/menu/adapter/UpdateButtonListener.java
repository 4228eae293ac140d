/*
 * Tells the fragment's listener, if one is attached, through onUpdate, and then opens the Play
 * Store intent that the fragment built in onCreate.
 */
package app.menu.adapter;

import android.content.DialogInterface;

public final class UpdateButtonListener implements DialogInterface.OnClickListener {
    public final UnsupportedWebViewDialogFragment dialog;

    public UpdateButtonListener(UnsupportedWebViewDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        UnsupportedWebViewDialogFragment.WebViewDialogListener fragmentDialogListener = dialog.listener;
        if(fragmentDialogListener != null){
            fragmentDialogListener.onUpdate(dialog);
        }

        // This runs even without a listener, and the update button only exists when this intent
        // resolved.
        dialog.startActivity(dialog.updateIntent);
    }

}
