/*
 * Ends the stored session on the server with an uncached DELETE carrying the session cookie, and
 * reports through a BooleanCallback. Without a local session it answers false without sending a
 * request. The callback receives the server's success flag, false for an unreadable body, or, on a
 * request error, whether the app still counts as logged in.
 */
package app.session

import android.content.Context
import app.session.NetworkStateReceiver.describeNetwork
import app.callback.BooleanCallback
import app.core.UrlUtils
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

class SessionLogout(
    private val context: Context,
    private val sessionStore: SessionManager,
    private val requestQueue: RequestQueue
) {
  /**
   * Every failure is logged at error level, and connectivity failures are logged without the
   * exception. The result is the shared login state rather than false, so a caller sees true while
   * the user still counts as logged in.
   */
  private fun onLogoutError(
      error: VolleyError,
      callback: BooleanCallback
  ) {
    when (error) {
      is NetworkError, is NoConnectionError, is TimeoutError -> {
        Timber.e(
            "serverLogoutStatus=networkError %s",
            describeNetwork(context)
        )

      }
      else -> {
        Timber.e(
            error,
            "serverLogoutStatus=networkError %s",
            describeNetwork(context)
        )
      }
    }
    val loggedIn =
        LoginState.getInstance().isLoggedIn
    callback.accept(loggedIn)
  }

  /**
   * A body that is not JSON or lacks a boolean success counts as false. The response is logged
   * after parsing either way.
   */
  private fun onLogoutResponse(
      response: String,
      callback: BooleanCallback
  ) {
    val success: Boolean =
        try {
          val json = JSONObject(response)
          json.getBoolean("success")
        } catch (exception: JSONException) {
          Timber.e(
              exception,
              "serverLogoutStatus=parseError"
          )
          false
        }
    Timber.i(
        "serverLogoutStatus=response"
    )
    callback.accept(success)
  }

  /**
   * Keeps Volley's default retry policy and only reads the session store, never clearing it here.
   */
  fun logout(callback: BooleanCallback) {
    if (!sessionStore.hasSession()) {
      callback.accept(false)
      return
    }

    val sessionKey =
        sessionStore.getSessionKey()
    val sessionId =
        sessionStore.getSessionId()
    val url = "${UrlUtils.baseUrl}api/v1/member_sessions.json"
    val responseListener = Response.Listener { response: String ->
      onLogoutResponse(response, callback)
    }
    val errorListener = Response.ErrorListener { error: VolleyError ->
      onLogoutError(error, callback)
    }
    val request =
        SessionRequest(
            Request.Method.DELETE,
            url,
            responseListener,
            errorListener,
            sessionKey,
            sessionId
        )
    request.setShouldCache(false)
    requestQueue.add(request)
  }
}
