/*
 * Asks the server whether the stored session is still authenticated and reports the answer through
 * a BooleanCallback. Without a session it answers false at once; otherwise it sends an uncached
 * GET carrying the session cookie. A response records its time and passes on the authenticated
 * flag, and a body that fails to parse yields false. A request error falls back to the known login
 * state while the last response is recent.
 */
package app.session

import android.content.Context
import app.session.NetworkStateReceiver.describeNetwork
import app.callback.BooleanCallback
import app.core.UrlUtils
import com.android.volley.DefaultRetryPolicy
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

/** Checks the validity of the session against the server. */
class SessionChecker(
    private val context: Context,
    private val requestQueue: RequestQueue,
    private val sessionStore: SessionManager,
    private val loginState: LoginState
) {
  /**
   * Set whenever a response arrives, even one that fails to parse; null until the first.
   */
  private var lastCheckTime: Long? = null

  fun check(callback: BooleanCallback) {
    if (!sessionStore.hasSession()) {
      callback.accept(false)
      return
    }

    val sessionKey = sessionStore.getSessionKey()
    val sessionId = sessionStore.getSessionId()
    val url = "${UrlUtils.baseUrl}api/v1/member_sessions.json"
    val responseListener = Response.Listener { response: String ->
      lastCheckTime = System.currentTimeMillis()
      val authenticated: Boolean =
          try {
            val json = JSONObject(response)
            json.getBoolean("authenticated")
          } catch (exception: JSONException) {
            Timber.e(
                exception,
                "sessionCheckStatus=parseError"
            )
            false
          }
      callback.accept(authenticated)
    }
    val errorListener = Response.ErrorListener { error: VolleyError ->
      when (error) {
        is NetworkError,
        is NoConnectionError,
        is TimeoutError -> {
          Timber.w(
              "sessionCheckStatus=networkError %s",
              describeNetwork(context)
          )
        }

        else -> {
          Timber.e(
              error,
              "sessionCheckStatus=networkError %s",
              describeNetwork(context)
          )
        }
      }

      // fall back to the known login state unless the last successful check is older than 14 minutes
      val currentTime = System.currentTimeMillis()
      val authenticated: Boolean =
          lastCheckTime
              .let {
                // 1000 * 14 * 60 is 840000 ms. A last response 13 minutes ago (780000 ms) uses the
                // login state, and one 15 minutes ago gives false. With no response ever, the
                // login state is used.
                return@let if (it == null || currentTime - it < 1000 * 14 * 60) {
                  loginState.isLoggedIn
                } else {
                  false
                }
              }
      callback.accept(authenticated)
    }
    val request =
        SessionRequest(
            Request.Method.GET,
            url,
            responseListener,
            errorListener,
            sessionKey,
            sessionId)
    // Starts with a 2500 ms timeout and allows 2 retries. With Volley's multiplier of 1.0 the
    // timeout doubles on each retry: 2500, 5000, then 10000 ms.
    request.setRetryPolicy(DefaultRetryPolicy(2500, 2, 1.0f))
    // Caching is off so each check reaches the server rather than a stored reply.
    request.setShouldCache(false)
    requestQueue.add(request)
  }
}
