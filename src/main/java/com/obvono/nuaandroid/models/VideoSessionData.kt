/*
 * Holds the API key, token and session ID for one video session.
 */
package com.obvono.nuaandroid.models

import androidx.annotation.Keep

@Keep
data class VideoSessionData(
        val apiKey: String,
        val token: String,
        val videoSessionId: String
)
