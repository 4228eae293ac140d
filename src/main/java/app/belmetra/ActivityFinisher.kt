/*
 * A Runnable that finishes the given activity whenever it runs.
 */
package app.belmetra

class ActivityFinisher(val activity: BaseTurbolinksActivity) : Runnable {

    override fun run() {
        activity.finish()
    }
}
