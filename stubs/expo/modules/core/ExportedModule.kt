// Stand-in for Expo's ExportedModule (expo-modules-core), which the host app provides: a module
// that the host exposes to JavaScript under getName().
package expo.modules.core

import android.content.Context

abstract class ExportedModule(context: Context) {
    abstract fun getName(): String

    open fun onCreate(moduleRegistry: ModuleRegistry) {}
}
