package app.belmetra

import android.content.Intent
import android.webkit.DownloadListener
import com.obvono.nuaandroid.activities.common.FileViewActivity

/**
 * A download a hosted app starts opens the file screen, which saves it.
 */
class HostedDownloadListener(private val activity: HostedAppActivity) : DownloadListener {
    override fun onDownloadStart(url: String, userAgent: String, contentDisposition: String, mimetype: String, contentLength: Long) {
        activity.startActivity(Intent(activity, FileViewActivity::class.java).putExtra("url", url))
    }
}
