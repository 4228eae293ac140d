/*
 * Decides whether a URL may be opened by matching its host against regex patterns from a JSON
 * allow list. The list comes from a file in the app's files directory when that file exists and
 * parses, and otherwise from a bundled asset that is read only when first needed. Each call to
 * isAllowed checks config before the asset, so assigning config takes effect at once.
 */
package com.obvono.nuaandroid.services

import android.content.Context
import app.session.RegexJsonAdapter
import app.flags.FeatureFlag
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonEncodingException
import com.squareup.moshi.Moshi
import timber.log.Timber
import java.io.File
import java.net.URI

class UrlLimiter(val context: Context) {
    @JsonClass(generateAdapter = true)
    data class Config(
        @Json(name = "_version") val schemaVersion: Long,
        val allowHostRelativeUrls: Boolean,
        val allowList: List<ConfigItem>
    )

    @JsonClass(generateAdapter = true)
    data class ConfigItem(
        val pattern: Regex,
    )

    private val moshi by lazy {
        Moshi.Builder()
            .add(Regex::class.java, RegexJsonAdapter())
            .build()
    }
    private val builtInConfig by lazy {
        val jsonStr = context.assets.open("allowed_urls.json").reader().buffered().readText()
        // A blank asset makes this throw. Because this is a Kotlin lazy value, a failed read is
        // tried again on the next access.
        parseConfig(jsonStr) ?: error("Could not read built-in config")
    }
    var config: Config? = loadUserConfig()
    // When switched off, every URL is allowed
    private val enabled by lazy { FeatureFlag.isEnabled(9, context) }

    fun isAllowed(url: String): Boolean {
        if (!enabled) return true

        // Moshi registers RegexJsonAdapter, so each pattern string in the JSON arrives here as a
        // Regex.
        val config = config ?: builtInConfig
        // A malformed URL is denied. A relative URL such as "/home" has a null host.
        val host = try { URI.create(url).host } catch (e: IllegalArgumentException) { return false }

        val isUrlHostAllowed = host?.let { config.allowList.any { cfg -> cfg.pattern.matches(it) } }
        val allowed = isUrlHostAllowed ?: config.allowHostRelativeUrls

        if (!allowed) Timber.d("limiterStatus=denied url='${url}'")

        return allowed
    }

    fun loadUserConfig(): Config? {
        val file = File(context.filesDir, "allowed_urls.json")
        // A missing path or a directory means there is no user config.
        return if (!file.exists() || !file.isFile) null
        else try {
            // A blank file also gives null, through parseConfig.
            file.reader().buffered().readText().let(::parseConfig)
        } catch (dataError: JsonDataException) {
            Timber.d(dataError, "Unexpected JSON UrlLimiter config data")
            null
        } catch (jsonError: JsonEncodingException) {
            Timber.d(jsonError, "Invalid JSON UrlLimiter config")
            null
        }
    }

    fun parseConfig(jsonStr: String): Config? {
        return if (jsonStr.isBlank()) null
        else moshi.adapter(Config::class.java).fromJson(jsonStr)
    }
}
