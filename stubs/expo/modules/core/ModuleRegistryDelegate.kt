// Stand-in for Expo's ModuleRegistryDelegate (expo-modules-core), which the host app provides:
// keeps the registry handed over in onCreate and looks modules up in it lazily, by their type.
package expo.modules.core

class ModuleRegistryDelegate {
    lateinit var moduleRegistry: ModuleRegistry

    fun onCreate(moduleRegistry: ModuleRegistry) {
        this.moduleRegistry = moduleRegistry
    }

    inline fun <reified T> getFromModuleRegistry() = lazy { moduleRegistry.getModule(T::class.java) as T }
}
