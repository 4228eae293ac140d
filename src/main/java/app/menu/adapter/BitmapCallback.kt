package app.menu.adapter

import android.graphics.Bitmap
import android.view.View
import b.b.b.l_2

class BitmapCallback<T>(
        private val adapter: MenuAdapter,
        private val holder: MenuAdapter.ViewHolder) : l_2.b_2<T> {

    override fun a(response: T) {
        val bitmap = response as Bitmap
        holder.icon?.visibility = View.VISIBLE
        holder.icon?.setImageBitmap(bitmap)
    }
}
