package app.flags

import android.content.Context
import app.state.FlagStore

/**
 * Feature switches by id, as the application fills them into [FlagStore]. An id it did not set is off.
 */
object FeatureFlag {
    @JvmStatic
    fun isEnabled(id: Int, context: Context): Boolean = FlagStore.flags[id] ?: false
}
