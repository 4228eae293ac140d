package app.menu.adapter

import b.b.b.l_2
import com.android.volley.VolleyError

class VolleyErrorCallback(private val callback: (VolleyError) -> Unit) : l_2.a {

    override fun a(error: VolleyError) {
        callback.invoke(error)
    }
}
