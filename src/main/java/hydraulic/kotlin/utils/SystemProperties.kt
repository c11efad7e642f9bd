package hydraulic.kotlin.utils

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property backed by the JVM system property named after it, or [default] when that isn't set or isn't a number.
 */
fun intSystemProperty(default: Int): ReadWriteProperty<Any?, Int> = SystemProperty(default, String::toIntOrNull)

/**
 * A property backed by the JVM system property named after it, or [default] when that isn't set or isn't a number.
 */
fun longSystemProperty(default: Long): ReadWriteProperty<Any?, Long> = SystemProperty(default, String::toLongOrNull)

private class SystemProperty<T : Any>(private val default: T, private val parse: (String) -> T?) : ReadWriteProperty<Any?, T> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): T =
        System.getProperty(property.name)?.let(parse) ?: default

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        System.setProperty(property.name, value.toString())
    }
}
