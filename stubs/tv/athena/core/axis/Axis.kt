// Stand-in for the app framework's service locator, which can't be had here.
package tv.athena.core.axis

import java.util.ServiceLoader

object Axis {
    /**
     * The implementation registered for [clazz] under META-INF/services, or null where none is.
     */
    fun <T> getService(clazz: Class<T>): T? {
        return ServiceLoader.load(clazz).firstOrNull()
    }
}
