/*
 * Volley success listener that casts the response to a Bitmap and shows it in the holder's icon
 * view, which MenuAdapter hides before each request.
 */
package app.menu.adapter

import android.graphics.Bitmap
import android.view.View
import com.android.volley.Response

class BitmapCallback<T>(
        private val adapter: MenuAdapter,
        private val holder: MenuAdapter.ViewHolder) : Response.Listener<T> {

    override fun onResponse(response: T) {
        // The cast throws ClassCastException if the response is not a Bitmap.
        val bitmap = response as Bitmap
        holder.icon?.visibility = View.VISIBLE
        holder.icon?.setImageBitmap(bitmap)
    }
}
