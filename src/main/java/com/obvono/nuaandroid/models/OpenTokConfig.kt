/*
 * Bundles the credentials, session identifiers, callback URLs and UI text for one video
 * consultation, so they can be passed between Android components as a Parcelable.
 */
package com.obvono.nuaandroid.models

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class OpenTokConfig(
        var videoConsultationId: String,
        var apiKey: String,
        var videoSessionId: String,
        var token: String,
        var clinicianName: String,
        var publishingStartUrl: String,
        var publishingStopUrl: String,
        var onConnectAttemptUrl: String,
        var onDisconnectAttemptUrl: String,
        var waitingLabel: String,
        var postHangUpPath: String?,
        var postHangUpAction: String?
): Parcelable
