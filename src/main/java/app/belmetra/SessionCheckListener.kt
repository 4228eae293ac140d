package app.belmetra

import android.content.Intent

import app.callback.BooleanCallback
import app.core.BaseApplication
import app.core.UrlUtils
import app.session.LoginState

import com.obvono.jinga.prod.R
import com.obvono.nuaandroid.activities.SessionCheckActivity

import timber.log.Timber

class SessionCheckListener(val activity: SessionCheckActivity) : BooleanCallback {

    override fun accept(authenticated: Boolean) {
        Timber.i("sessionCheck=completed authenticated=$authenticated")

        if (authenticated) {
            // User session is still valid:
            // stop the session pulse and run its timer task.
            val sessionPulse = activity.sessionPulseLazy.value
            sessionPulse.stop()
            sessionPulse.timerTask.run()
        } else {
            // User session is invalid or unknown:
            // stop the session pulse, mark as logged out and restart the entry activity.
            activity.sessionPulseLazy.value.stop()
            LoginState.getInstance().isLoggedIn = false

            val loginIntent = Intent(activity, BaseApplication.mainActivityClass)
            loginIntent.putExtra("intentUrl", UrlUtils.intentUrl)
            loginIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
            activity.startActivity(loginIntent)
        }

        activity.finish()
        activity.overridePendingTransition(0, R.anim.activity_exit_anim)
    }
}
