/*
 * Process-wide Koin component holding a settable URL and a lazily injected UrlLimiter.
 */
package app.session

import com.obvono.nuaandroid.services.UrlLimiter
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.net.URL

internal object UrlLimiterHolder: KoinComponent {
    @JvmField
    var url: URL? = null
    val urlLimiter: UrlLimiter by inject()
}
