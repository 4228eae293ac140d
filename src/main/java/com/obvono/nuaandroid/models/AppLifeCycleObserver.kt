package com.obvono.nuaandroid.models

import android.content.Intent
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.core.BaseApplication
import app.session.LoginState
import com.obvono.nuaandroid.activities.SessionCheckActivity

/**
 * When the app comes to the foreground with a logged-in user, the session is checked.
 */
class AppLifeCycleObserver : DefaultLifecycleObserver {
    override fun onStart(owner: LifecycleOwner) {
        if (LoginState.getInstance().isLoggedIn) {
            val context = BaseApplication.appContext
            context.startActivity(Intent(context, SessionCheckActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
