package app.videoroom

import app.belmetra.BaseWebActivity2

class VideoRoomBridgeFactory: BaseWebActivity2.BridgeFactory {

    /**
     * Each call builds a new bridge bound to the given activity.
     */
    override fun create(activity: BaseWebActivity2): Any {
        return VideoRoomBridge(activity)
    }
}
