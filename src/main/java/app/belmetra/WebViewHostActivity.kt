package app.belmetra

import android.annotation.SuppressLint
import android.webkit.WebView

import app.core.DeviceUtils

import f.b.d.j_2

import timber.log.Timber

abstract class WebViewHostActivity: j_2() {

    abstract fun getWebView(): WebView

    fun setJavaScriptEnabled(enabled: Boolean) {
        getWebView().settings.javaScriptEnabled = enabled
        Timber.c(
            "jsExecution=" +
                "${if (enabled) "enabled" else "disabled"} ${DeviceUtils.describe(this)}")
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onStart() {
        super.onStart()
        setJavaScriptEnabled(true)
    }


    override fun onPause() {
        getWebView().pauseTimers()

        super.onPause()
    }


    override fun onResume() {
        super.onResume()

        getWebView().resumeTimers()
    }
}
