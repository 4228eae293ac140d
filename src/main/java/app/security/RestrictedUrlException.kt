/*
 * Error type that carries the refused URL in its message; it extends Throwable directly, so a
 * catch for Exception does not catch it.
 */
package app.security

internal class RestrictedUrlException(url: String) :
        Throwable("App tried to load a restricted URL: $url")
