/*
 * Builds one-line diagnostic strings for an activity and the device, and returns the Koin
 * container that was started globally. describe puts the manufacturer, model and SDK level after
 * describeActivity's text.
 */
package app.core

import android.app.Activity
import android.content.Context
import android.os.Build
import org.koin.core.Koin
import org.koin.core.context.GlobalContext

object DeviceUtils {

    /**
     * The Koin container the application started.
     */
    fun koin(context: Context): Koin = GlobalContext.get()

    fun describe(activity: Activity): String =
        "${describeActivity(activity)} device='${Build.MANUFACTURER} ${Build.MODEL}' sdk=${Build.VERSION.SDK_INT}"

    @JvmStatic
    fun describeActivity(activity: Activity): String =
        "activity=${activity.javaClass.simpleName} url='${activity.intent?.getStringExtra("intentUrl")}'"
}
