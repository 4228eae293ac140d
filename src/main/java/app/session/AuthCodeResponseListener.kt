/*
 * Parses the auth-code response body as JSON and dispatches true with the code when success is
 * true, otherwise false with no code. A body that is not JSON, or a missing or mistyped success or
 * code field, is logged and reported as failure.
 */
package app.session

import com.android.volley.Response
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

class AuthCodeResponseListener<T>(private val component: AppComponent, private val callback: CallbackDispatcher) :
  Response.Listener<String> {

  override fun onResponse(response: String) {
    try {
      val json = JSONObject(response)
      val success = json.getBoolean("success")
      if (success) {
        val authCode = json.getString("code")
        callback.dispatch(true, authCode)
      } else {
        Timber.w("authCodeStatus=falseResult")
        callback.dispatch(false,
          null
        )
      }
    } catch (exception: JSONException) {
      Timber.e(
        exception,
        "authCodeStatus=jsonError"
      )
      callback.dispatch(false,
        null
      )
    }
  }
}
