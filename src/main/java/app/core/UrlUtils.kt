package app.core

import android.content.ContentResolver
import android.net.Uri
import android.webkit.ConsoleMessage
import app.state.ApiConfig
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import timber.log.Timber

object UrlUtils {

    @JvmStatic
    val apiConfig: ApiConfig
        get() = AppUtils.apiConfig

    val baseUrl: String
        get() = apiConfig.baseUrl

    /**
     * Where the main activity opens after the session was found invalid.
     */
    val intentUrl: String
        get() = baseUrl

    @JvmStatic
    @Throws(URISyntaxException::class)
    fun normalizeUrl(url: String): String = URI(url).normalize().toString()

    /**
     * Resolves a location, relative or whole, against a base URL.
     */
    @JvmStatic
    @Throws(URISyntaxException::class)
    fun joinUrl(location: String, baseUrl: String): String = URI(baseUrl).resolve(URI(location)).normalize().toString()

    /**
     * The scheme and authority of the URL, with a trailing slash; the app's base URL when there is none.
     */
    fun findRootUrl(url: String?): String {
        val uri = try {
            url?.let { URI(it) }
        } catch (e: URISyntaxException) {
            null
        }
        return if (uri?.scheme != null && uri.authority != null) "${uri.scheme}://${uri.authority}/" else baseUrl
    }

    fun isSameAuthority(first: String?, second: String?): Boolean = first != null && first.equals(second, ignoreCase = true)

    @Throws(IOException::class)
    fun copyFile(contentResolver: ContentResolver, file: File, uri: Uri) {
        val output = contentResolver.openOutputStream(uri) ?: throw IOException("No output stream for $uri")
        output.use { out -> file.inputStream().use { it.copyTo(out) } }
    }

    /**
     * Logs a page's console message at its own level.
     */
    fun logConsoleMessage(message: ConsoleMessage) {
        val text = "console source='${message.sourceId()}' line=${message.lineNumber()} message='${message.message()}'"
        when (message.messageLevel()) {
            ConsoleMessage.MessageLevel.ERROR -> Timber.e(text)
            ConsoleMessage.MessageLevel.WARNING -> Timber.w(text)
            ConsoleMessage.MessageLevel.LOG -> Timber.i(text)
            else -> Timber.d(text)
        }
    }
}
