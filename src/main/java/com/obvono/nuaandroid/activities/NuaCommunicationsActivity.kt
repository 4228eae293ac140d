/*
 * Shows the URL from the url extra on a web handler screen, with one bridge exposed to page
 * scripts as nua. canHandleUrl decides which links belong here, and createIntent builds the intent
 * that carries them.
 */
package com.obvono.nuaandroid.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.belmetra.BaseWebHandlerActivity
import app.core.UrlUtils
import app.videoroom.VideoRoomBridgeFactory
import com.obvono.jinga.prod.R

/**
 * Shows the site's communications pages, whose video room messages open the video consultation.
 */
class NuaCommunicationsActivity : BaseWebHandlerActivity() {

    /**
     * This throws when the url extra is missing, so the screen has to be started with
     * createIntent's intent.
     */
    override fun getStartUrl(): String = intent.getStringExtra("url")!!

    override fun getJavascriptBridges(): Map<String, Class<out BridgeFactory>> =
        mapOf("nua" to VideoRoomBridgeFactory::class.java)

    companion object {
        /**
         * A page on the site under its communications path.
         */
        @JvmStatic
        fun canHandleUrl(context: Context, url: String): Boolean {
            val uri = Uri.parse(url)
            // The authority comparison ignores case. The path must equal the communications path
            // or continue it after a slash: for /comms, both /comms and /comms/inbox match, but
            // /commsx does not.
            return UrlUtils.isSameAuthority(uri.authority, Uri.parse(UrlUtils.baseUrl).authority) &&
                context.getString(R.string.communications_path).let { uri.path == it || uri.path?.startsWith("$it/") == true }
        }

        @JvmStatic
        fun createIntent(context: Context, url: String): Intent =
            Intent(context, NuaCommunicationsActivity::class.java).putExtra("url", url)
    }
}
