/*
 * Wraps a lambda as a lifecycle Observer, and two adapters around the same function compare equal
 * and hash alike.
 */
package ru.priralia.priralia_tv.android_tv

import androidx.lifecycle.Observer

internal class ObserverAdapter(private val function: (Any?) -> Unit) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        function(value)
    }

    override fun equals(other: Any?) = other is ObserverAdapter && other.function == function
    override fun hashCode() = function.hashCode()
}
