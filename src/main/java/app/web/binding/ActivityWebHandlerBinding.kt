/*
 * Holds the root view of activity_web_handler together with its WebView and progress bar. bind
 * looks these up by id from that root.
 */
package app.web.binding

import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import com.obvono.jinga.prod.R

/**
 * The views of activity_web_handler.
 */
class ActivityWebHandlerBinding(val root: View, val webView: WebView, val progressBar: ProgressBar) {
    companion object {
        fun bind(view: View) =
            ActivityWebHandlerBinding(view, view.findViewById(R.id.webView), view.findViewById(R.id.progressBar))
    }
}
