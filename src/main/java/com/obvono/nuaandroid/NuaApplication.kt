package com.obvono.nuaandroid

import android.app.Activity
import androidx.work.Configuration
import app.core.BaseApplication
import app.state.ApiConfig
import app.state.FlagStore
import com.obvono.jinga.prod.R
import com.obvono.nuaandroid.activities.MainActivity

class NuaApplication : BaseApplication(), Configuration.Provider {

    override fun onCreate() {
        FlagStore.flags.putAll(
            mapOf(
                2 to false, // menu on the right
                3 to true, // menu icon
                4 to true, // crash reports
                5 to true, // hosted apps
                7 to true, // reload when the session expired
                8 to false, // clear cookies at start
                9 to true, // URL allow list
                10 to true, // base URL from the dev-settings KEY_BASE_URL setting
                13 to true, // video room for result
                14 to true, // push token
                15 to true, // video room callbacks
                16 to false, // web contents debugging
                17 to true // WebView check
            )
        )
        super.onCreate()
    }

    override fun getDefaultUrl(): String = getString(R.string.default_url)

    override fun getUserAgentName(): String = getString(R.string.app_name)

    override fun getUserAgentVersion(): String = packageManager.getPackageInfo(packageName, 0).versionName

    override val buildVariant: String
        get() = packageName

    override fun getUrlLimiterConfigRemoteUrl(): String? = ApiConfig.getInstance().baseUrl + "allowed_urls.json"

    override fun getActivityClass(): Class<out Activity> = MainActivity::class.java

    override fun getLogName(): String = "app"

    /** WorkManager starts on demand with this, since nothing runs its start-up provider first. */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
