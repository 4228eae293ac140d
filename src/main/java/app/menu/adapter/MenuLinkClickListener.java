/*
 * Restarts the app's main activity on the configured API base URL when a menu link is clicked.
 */
package app.menu.adapter;

import android.content.Intent;
import android.view.View;

import app.core.BaseApplication;
import app.core.UrlUtils;

import com.obvono.nuaandroid.fragments.BaseMenuFragment;

import java.util.Objects;

public final class MenuLinkClickListener implements View.OnClickListener {
    public final BaseMenuFragment fragment;

    public MenuLinkClickListener(BaseMenuFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // Fails with NullPointerException here if the listener was built with a null fragment.
        Objects.requireNonNull(fragment);
        Intent intent = new Intent(fragment.requireContext(), BaseApplication.getMainActivityClass());
        // The main activity receives the base URL under the intentUrl extra.
        intent.putExtra("intentUrl", UrlUtils.getApiConfig().baseUrl);
        // NEW_TASK with CLEAR_TASK removes every activity in the current task, so the main
        // activity starts alone and Back does not return to the menu.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        fragment.startActivity(intent);
    }
}
