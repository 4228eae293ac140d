/*
 * Adapts a Kotlin function to Volley's Response.ErrorListener, passing each error straight to that
 * function.
 */
package app.menu.adapter

import com.android.volley.Response
import com.android.volley.VolleyError

class VolleyErrorCallback(private val callback: (VolleyError) -> Unit) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        callback.invoke(error)
    }
}
