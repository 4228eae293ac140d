/*
 * Volley string request that sends the session as a single Cookie header in key=id form.
 * getHeaders returns a fresh map instead of adding to the parent's, so no other headers are sent.
 */
package app.session

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class SessionRequest
internal constructor(
    method: Int,
    url: String,
    responseListener: Response.Listener<String>,
    errorListener: Response.ErrorListener,
    private val sessionKey: String,
    private val sessionId: String
) :
    StringRequest(
        method,
        url,
        responseListener,
        errorListener
    ) {
  override fun getHeaders(): Map<String, String> {
    val cookie = "$sessionKey=$sessionId"
    return mutableMapOf(
        "Cookie" to cookie
    )
  }
}
