/*
 * Click handler that toggles the controller's sliding menu with animation; setUp must already have
 * set slidingMenu.
 */
package app.session;

import android.view.View;

public final class MenuToggleListener implements View.OnClickListener {
    public final MenuController controller;

    public MenuToggleListener(MenuController controller) {
        this.controller = controller;
    }

    @Override public final void onClick(View v) {
        controller.slidingMenu.toggle(true);
    }
}
