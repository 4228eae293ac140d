package com.obvono.nuaandroid.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.belmetra.SessionCheckListener
import app.session.SessionChecker
import app.session.SessionPulse
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject

/**
 * Checks the stored session with the site when the app comes back to the foreground;
 * [SessionCheckListener] acts on the answer and closes this screen.
 */
class SessionCheckActivity : AppCompatActivity() {

    val sessionPulseLazy: Lazy<SessionPulse> = inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        get<SessionChecker>().check(SessionCheckListener(this))
    }
}
