package app.mail

import android.content.Intent
import java.net.URLDecoder
import kotlin.text.Charsets.UTF_8

internal fun createMailIntent(mailUri: String): Intent {
  // Callers must pass a mailto URI or this throws, so the substring below always removes exactly
  // "mailto:", whatever its case.
  require(mailUri.isMailto())

  val to = mutableListOf<String>()
  val cc = mutableListOf<String>()
  val headers = mutableMapOf<String, String>()

  // Strip mailto and parse.
  val mail = mailUri.substring(7)

  // With no '?' the index is -1, and the whole remainder is read as addresses.
  val queryIndex = mail.indexOf('?')

  // The part before the query holds the to addresses.
  val to1 = mail.substring(0, queryIndex.takeIf { it >= 0 } ?: mail.length)
  to += to1.parseAddresses()

  // Grab the query params if they exist.
  if (queryIndex >= 0) {
    val query = mail.substring(queryIndex + 1)

    // Parse them into name = value mappings, keeping the values encoded so to and cc can be
    // parsed as address lists. A repeated name keeps its last value.
    val params = query.split('&')
        .mapNotNull {
          val eq = it.indexOf('=')
          if (eq < 0) return@mapNotNull null
          it.substring(0, eq) to it.substring(eq + 1)
        }
        .toMap()

    // Decode every param into the header map; to and cc values are also added to the
    // address lists.
    params.forEach { (rawKey, rawValue) ->
      val key = URLDecoder.decode(rawKey, UTF_8.name()).lowercase()
      val value = URLDecoder.decode(rawValue, UTF_8.name())
      // Keys are lowercased, so "Subject" and "subject" land on the same header.
      headers[key] = value
      // Raw values are split before decoding, so "a%2Cb" stays one address "a,b". Query addresses
      // follow the path ones.
      when (key) {
        "to" -> to += rawValue.parseAddresses()
        "cc" -> cc += rawValue.parseAddresses()
      }
    }
  }

  val intent = Intent(Intent.ACTION_SEND)
  intent.type = "text/plain"

  if (to.isNotEmpty()) {
    intent.putExtra(Intent.EXTRA_EMAIL, to.toTypedArray())
  }
  if (cc.isNotEmpty()) {
    intent.putExtra(Intent.EXTRA_CC, cc.toTypedArray())
  }

  headers["subject"]?.let {
    intent.putExtra(Intent.EXTRA_SUBJECT, it)
  }

  headers["body"]?.let {
    intent.putExtra(Intent.EXTRA_TEXT, it)
  }

  return Intent.createChooser(intent, null)
}

// Matches the mailto scheme case-insensitively.
fun String.isMailto(): Boolean = startsWith("mailto:", ignoreCase = true)

private fun String.parseAddresses(): List<String> = split(',')
    .map { it.trim() }
    .filter { it.isNotEmpty() }
    .map { URLDecoder.decode(it, UTF_8.name()) }
