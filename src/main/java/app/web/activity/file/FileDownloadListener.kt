/*
 * Passes a download started in the document's WebView to FileViewActivity. It records the
 * request's details as the activity's DownloadInfo and turns off the generated file name. It then
 * asks the activity to check permission and save the file.
 */
package app.web.activity.file

import android.app.Activity
import android.webkit.DownloadListener
import com.obvono.nuaandroid.activities.common.FileViewActivity

/**
 * A download the document page starts is saved under its own name.
 */
class FileDownloadListener(private val context: Activity, private val activity: FileViewActivity) : DownloadListener {
    override fun onDownloadStart(url: String, userAgent: String, contentDisposition: String, mimetype: String, contentLength: Long) {
        activity.downloadInfo = activity.DownloadInfo(url, userAgent, contentDisposition, mimetype, contentLength)
        activity.useGeneratedFileName = false
        activity.checkPermissionAndDownload(context)
    }
}
