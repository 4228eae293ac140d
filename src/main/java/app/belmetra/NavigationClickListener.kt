/*
 * Makes the toolbar navigation icon step the activity's WebView back one page.
 */
package app.belmetra

import android.view.View

class NavigationClickListener(
        private val activity: HostedAppActivity
) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.webView.goBack()
    }
}
