/*
 * Adapts a Kotlin lambda to Runnable, discarding whatever the lambda returns.
 */
package app.session

class InvokeRunnable(private val action: () -> Any): Runnable {
    override fun run() {
        action.invoke()
    }
}
