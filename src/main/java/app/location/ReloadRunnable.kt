package app.location

import android.app.Activity
import android.content.Intent
import app.turbo.g_2

/**
 * Hides the menu icon and sets the intent on the activity before calling the session with the
 * location and "replace".
 */
internal class ReloadRunnable(val visitAction: VisitAction, val intent: Intent, val activity: Activity, val session: g_2) : Runnable {

  override fun run() {
    intent.putExtra("showMenuIcon", false)
    activity.intent = intent
    session.m(visitAction.location.url(), "replace")
  }
}
