/*
 * Base activity for a WebView supplied by a subclass. It enables JavaScript on every start and
 * pauses WebView timers while the activity is paused.
 */
package app.belmetra

import android.annotation.SuppressLint
import android.webkit.WebView

import app.core.DeviceUtils

import androidx.appcompat.app.AppCompatActivity

import timber.log.Timber

abstract class WebViewHostActivity: AppCompatActivity() {

    abstract val webView: WebView

    fun setJavaScriptEnabled(enabled: Boolean) {
        webView.settings.javaScriptEnabled = enabled
        Timber.i(
            "jsExecution=" +
                "${if (enabled) "enabled" else "disabled"} ${DeviceUtils.describe(this)}")
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onStart() {
        super.onStart()
        setJavaScriptEnabled(true)
    }


    override fun onPause() {
        // pauseTimers acts process-wide, on every WebView. Timers pause before super.onPause and
        // resume after super.onResume.
        webView.pauseTimers()

        super.onPause()
    }


    override fun onResume() {
        super.onResume()

        webView.resumeTimers()
    }
}
