/*
 * Reloads in place: marks the intent to hide the menu icon, sets it as the activity's intent, then
 * revisits the location with replace.
 */
package app.location

import android.app.Activity
import android.content.Intent
import app.turbo.TurboVisitor

internal class ReloadRunnable(val visitAction: VisitAction, val intent: Intent, val activity: Activity, val session: TurboVisitor) : Runnable {

  override fun run() {
    intent.putExtra("showMenuIcon", false)
    activity.intent = intent
    session.visit(visitAction.location.url, "replace")
  }
}
