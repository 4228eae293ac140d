/*
 * Base for objects exposed to WebView JavaScript. postMessage parses the JSON string with Gson
 * into the subclass's message class and passes the result to handleMessage.
 */
package app.videoroom

import android.webkit.JavascriptInterface
import com.google.gson.Gson
import timber.log.Timber

abstract class JsBridge<T> {

    @JavascriptInterface
    fun postMessage(json: String) {
        Timber.d("postMessage $json")
        val message = Gson().fromJson(json, getMessageClass())
        handleMessage(message)
    }

    abstract fun getMessageClass(): Class<T>

    abstract fun handleMessage(message: T)
}
