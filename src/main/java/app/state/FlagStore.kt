/*
 * A single shared map from Int keys to Boolean flags, iterated in insertion order.
 */
package app.state

object FlagStore {
    @JvmField
    val flags = LinkedHashMap<Int, Boolean>()
}
