package app.session

import android.app.Activity

/**
 * A no-argument callback that finishes the wrapped activity when invoked.
 */
internal class ActivityFinisher(private val activity: Activity) : () -> Unit {
  override fun invoke() {
    activity.finish()
  }
}
