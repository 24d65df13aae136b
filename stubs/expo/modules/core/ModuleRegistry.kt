// Stand-in for Expo's ModuleRegistry (expo-modules-core), which the host app provides: holds the
// modules that the host registers and returns one by its type.
package expo.modules.core

class ModuleRegistry(private val modules: List<Any>) {
    fun <T> getModule(type: Class<T>): T? = modules.filterIsInstance(type).firstOrNull()
}
