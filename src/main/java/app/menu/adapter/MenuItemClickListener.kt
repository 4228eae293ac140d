/*
 * Per-row click handler that logs the clicked MenuItem and passes it to the adapter's listener;
 * nothing happens when that listener is null.
 */
package app.menu.adapter

import android.view.View
import app.location.MenuItem
import timber.log.Timber

internal class MenuItemClickListener(
        private val adapter: MenuAdapter,
        private val menuItem: MenuItem) : View.OnClickListener {

    override fun onClick(view: View?) {
        Timber.i("clicked=%s", menuItem)

        adapter.listener?.onMenuItemSelected(menuItem)
    }
}
