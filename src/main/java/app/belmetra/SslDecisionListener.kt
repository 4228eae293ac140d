package app.belmetra

import android.content.DialogInterface
import android.webkit.SslErrorHandler

/**
 * Answers an SSL error prompt: mode 0 proceeds, mode 1 cancels the handler.
 */
class SslDecisionListener(
    val mode: Int,
    val handler: SslErrorHandler
) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        when (mode) {
            0 -> handler.proceed()
            1 -> handler.cancel()
            else -> throw NullPointerException()
        }
    }
}
