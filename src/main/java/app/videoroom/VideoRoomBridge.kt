/*
 * Turns a video session message from the web page into a launch of VideoConsultationRoomActivity.
 * Only the API key, session ID and token come from the message; the other string fields are left
 * empty, the hang-up fields are null, and the waiting label comes from app resources. The web
 * activity finishes right after starting the room, so it leaves the back stack.
 */
package app.videoroom

import android.content.Intent
import app.belmetra.BaseWebHandlerActivity
import com.obvono.jinga.prod.R
import com.obvono.nuaandroid.activities.laya.VideoConsultationRoomActivity
import com.obvono.nuaandroid.models.OpenTokConfig
import com.obvono.nuaandroid.models.VideoSessionData

class VideoRoomBridge(
        private val activity: BaseWebHandlerActivity
): JsBridge<VideoSessionData>() {

    override fun getMessageClass(): Class<VideoSessionData> {
        return VideoSessionData::class.java
    }

    override fun handleMessage(message: VideoSessionData) {
        val otConfig = OpenTokConfig(
                videoConsultationId = "",
                apiKey = message.apiKey,
                videoSessionId = message.videoSessionId,
                token = message.token,
                clinicianName = "",
                publishingStartUrl = "",
                publishingStopUrl = "",
                onConnectAttemptUrl = "",
                onDisconnectAttemptUrl = "",
                waitingLabel = activity.getString(R.string.video_room_please_wait),
                postHangUpPath = null,
                postHangUpAction = null
        )

        VideoConsultationRoomActivity.createIntent(activity, otConfig, null, isCallback = false).let {
            activity.startActivity(it)
        }

        activity.finish()
    }
}
