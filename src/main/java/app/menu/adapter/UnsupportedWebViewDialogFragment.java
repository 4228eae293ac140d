/*
 * Shows a dialog that the user cannot cancel, saying the web view cannot show web content and
 * offering an update through the Play Store. onCreate reads the status from the fragment arguments
 * and builds the Play Store intent. onCreateDialog then checks whether that intent resolves, and
 * picks the buttons and text to match. The three button listener classes read the public listener
 * field, which onAttach sets only when the host context implements WebViewDialogListener.
 */
package app.menu.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.state.WebViewStatus;

import com.obvono.jinga.prod.R;

public class UnsupportedWebViewDialogFragment extends DialogFragment {

    /**
     * Listener to communicate actions to subscriber
     */
    public interface WebViewDialogListener {
        void onContinue(UnsupportedWebViewDialogFragment dialog);

        void onUpdate(UnsupportedWebViewDialogFragment dialog);
    }

    public WebViewStatus webViewStatus;
    public Intent updateIntent;
    /**
     * Stays null when the host does not implement the interface, and every button listener checks
     * for null before calling it.
     */
    public WebViewDialogListener listener = null;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof WebViewDialogListener){
            listener = (WebViewDialogListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If there are no arguments this throws NullPointerException; a missing key gives a null
        // status, which takes the WebView branch below.
        webViewStatus = (WebViewStatus) getArguments().getSerializable("EXTRA_WEB_VIEW_RESULT");
        Intent updateOnPlayWebViewIntent = new Intent(Intent.ACTION_VIEW);
        // Limiting the intent to the Play Store package makes resolveActivity return null when
        // that store is not installed.
        updateOnPlayWebViewIntent.setPackage("com.android.vending");
        // Only an outdated Chrome points to the Chrome listing; every other status, null included,
        // points to the WebView listing.
        if(webViewStatus == WebViewStatus.CHROME_VERSION_TOO_OLD) {
            updateOnPlayWebViewIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.android.chrome"));
        } else{
            updateOnPlayWebViewIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview"));
        }
        updateIntent = updateOnPlayWebViewIntent;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflated with a null parent because the AlertDialog takes the view through setView.
        View parentView = LayoutInflater.from(requireContext()).inflate(R.layout.fragment_unsupported_web_view, null);
        TextView dialogPromptTextView = parentView.findViewById(R.id.text_view);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setView(parentView);

        // updateIntent must already be set by onCreate. If it is null, this line throws
        // NullPointerException.
        boolean updatePkgNotFound = (updateIntent.resolveActivity(requireContext().getPackageManager())) == null;

        if(updatePkgNotFound) {
            // If the package is not found, there is no way for the user to repair their web view, so
            // inform the user that we will be unable to present any web content.
            builder.setNegativeButton(R.string.continue_lbl, new ContinueButtonListener(this));
        }else {
            // Both skip and update are offered only when the store can open the listing.
            builder.setNegativeButton(R.string.skip_update_web_view_button, new SkipButtonListener(this));
            builder.setPositiveButton(R.string.update_web_view_button, new UpdateButtonListener(this));
        }

        if(updatePkgNotFound) {
            dialogPromptTextView.setText(R.string.cannot_update_web_view);
        }else if(webViewStatus == WebViewStatus.CHROME_VERSION_TOO_OLD) {
            dialogPromptTextView.setText(R.string.update_chrome_request);
        }else {
            dialogPromptTextView.setText(R.string.update_web_view_request);
        }
        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // The dialog can only be left through its buttons.
        this.setCancelable(false);
        Dialog dialog = this.getDialog();
        if (dialog != null) {
            dialog.setCancelable(false);
        }
        // Returning null leaves the AlertDialog's own content as the only view.
        return null;
    }

}
