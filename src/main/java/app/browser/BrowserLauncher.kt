/*
 * Opens a URL in whichever app handles ACTION_VIEW, and shows a long toast when no installed app
 * can handle it.
 */
package app.browser

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.obvono.jinga.prod.R

object BrowserLauncher {

    @JvmStatic
    fun openUrl(context: Context, url: String) {

        // Uri.parse does not validate its input, so a malformed or scheme-less URL still builds an
        // intent, which then finds no handler and shows the toast.
        val webpage: Uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, webpage)

        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                context,
                R.string.browser_not_available,
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
