/*
 * Resumes the waiting coroutine with the Volley response string, which may be null, as its result.
 */
package app.remoteconfig

import com.android.volley.Response
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class RemoteConfigSuccessListener<T>(
    private val continuation: Continuation<Any?>
) : Response.Listener<String> {

    override fun onResponse(response: String?) {
        continuation.resume(response)
    }
}
