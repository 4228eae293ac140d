/*
 * RecyclerView adapter for menu items that picks a header or item layout by viewType and binds
 * each title. It fetches icons through an injected Volley RequestQueue and tags each request with
 * its holder, so a rebind cancels the stale download. Successful downloads go to BitmapCallback
 * and failures go to onBitmapError through VolleyErrorCallback. Clicks go to
 * MenuItemClickListener, which forwards them to the optional listener.
 */
package app.menu.adapter

import android.graphics.Bitmap
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.location.MenuItem
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.RequestQueue
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageRequest
import com.obvono.jinga.prod.R
import com.obvono.nuaandroid.fragments.BaseMenuFragment
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

class MenuAdapter(
        private val mValues: List<MenuItem>,
        val listener: BaseMenuFragment.OnMenuActionListener?
) : RecyclerView.Adapter<MenuAdapter.ViewHolder>(), KoinComponent {

    private val requestQueue by inject<RequestQueue>()

    override fun getItemCount() = mValues.size

    override fun getItemViewType(position: Int) = mValues[position].viewType

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]

        holder.label?.text = item.title
        // The icon stays hidden until a bitmap arrives, so a recycled holder shows neither the
        // previous item's icon nor an empty slot when iconUrl is null.
        holder.icon?.visibility = View.GONE

        // Cancel requests still pending for this holder
        requestQueue.cancelAll(holder)

        // The image is decoded to at most 512 by 512 pixels with CENTER_INSIDE scaling; HARDWARE
        // bitmaps are requested only on API 26 (O) and above, and ARGB_8888 is used below that.
        if (item.iconUrl != null) {
            // Download bitmap
            val imageRequest = ImageRequest(item.iconUrl, BitmapCallback<Bitmap>(this, holder),
                    512, 512, ImageView.ScaleType.CENTER_INSIDE,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Bitmap.Config.HARDWARE
                    } else {
                        Bitmap.Config.ARGB_8888
                    }, VolleyErrorCallback(::onBitmapError))

            // This tag is what cancelAll(holder) matches on the next bind of the same holder.
            imageRequest.tag = holder
            imageRequest.setShouldCache(true)
            requestQueue.add(imageRequest)
        }

        // A new listener is set on every bind, so a click reports the item currently bound rather
        // than the one bound first.
        holder.itemView.setOnClickListener(MenuItemClickListener(this, item))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Any viewType other than VIEW_TYPE_HEADER falls back to the plain item layout.
        val layout = when (viewType) {
            MenuItem.VIEW_TYPE_HEADER -> R.layout.menu_header_view
            else -> R.layout.menu_item_view
        }

        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return ViewHolder(view)
    }

    /**
     * Connectivity failures and timeouts are logged as warnings and any other error as an error,
     * both with the same message.
     */
    private fun onBitmapError(error: VolleyError) {
        when (error) {
            is NetworkError, is NoConnectionError, is TimeoutError -> {
                Timber.w(error, "menuItemBitmap=networkError")
            }
            else -> {
                Timber.e(error, "menuItemBitmap=networkError")
            }
        }
    }

    /**
     * findViewById returns null when a layout lacks the id, which is why binding reaches label and
     * icon with safe calls.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val label = view.findViewById<TextView>(R.id.label)
        val icon = view.findViewById<ImageView>(R.id.icon)
    }
}
