/*
 * Supplies a new VideoRoomBridge, bound to the given activity, on each create call.
 */
package app.videoroom

import app.belmetra.BaseWebHandlerActivity

class VideoRoomBridgeFactory: BaseWebHandlerActivity.BridgeFactory {

    override fun create(activity: BaseWebHandlerActivity): Any {
        return VideoRoomBridge(activity)
    }
}
