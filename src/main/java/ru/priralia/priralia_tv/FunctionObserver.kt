/*
 * Adapts a lambda into a lifecycle Observer, forwarding each changed value to it unchanged.
 */
package ru.priralia.priralia_tv

import androidx.lifecycle.Observer

class FunctionObserver(private val function: (t: Any?) -> Unit) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        function(value)
    }

    // Observers wrapping the same function are considered equal
    override fun equals(other: Any?): Boolean =
        other is FunctionObserver && function == other.function

    /**
     * Hashes by the wrapped function so that wrappers equal under equals also hash alike.
     */
    override fun hashCode(): Int = function.hashCode()
}
