/*
 * Runs a session check once a minute on the main handler and logs each outcome. Nothing here
 * schedules the first run: a caller must post timerTask. Each run checks and then re-posts itself
 * until stop removes it, while pulse checks once without scheduling.
 */
package app.session

import android.os.Handler
import app.callback.BooleanCallback
import timber.log.Timber

/** Pulses every minute. */
class SessionPulse(
    private val mainHandler: Handler,
    private val sessionCheck: SessionChecker
) {
  lateinit var timerTask: Runnable

  init {
    timerTask = Runnable {
      pulse()
      mainHandler.postDelayed(timerTask, 1000 * 60)
    }
  }

  fun pulse() {
    sessionCheck.check(PulseCallback)
  }

  fun stop() {
    mainHandler.removeCallbacks(timerTask)
  }

  private object PulseCallback : BooleanCallback {
    override fun accept(authenticated: Boolean) {
      Timber.i("pulse=complete authenticated=$authenticated")
    }
  }
}
