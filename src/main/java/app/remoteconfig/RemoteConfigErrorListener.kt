/*
 * Feeds a Volley error into a suspended coroutine. An HTTP 404 resumes it with null; any other
 * error, including one with no network response, resumes it with the VolleyError.
 */
package app.remoteconfig

import com.android.volley.Response
import com.android.volley.VolleyError
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import timber.log.Timber

class RemoteConfigErrorListener(
    private val continuation: Continuation<Any?>
) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {

        if (error.networkResponse?.statusCode == 404) {
            Timber.d("Remote UrlLimiter config not found")
            continuation.resume(null)
        } else {
            continuation.resumeWithException(error)
        }
    }
}
