// Stand-in for Expo's BasePackage (expo-modules-core), which the host app provides: what a package
// hands to the host, its modules and its activity lifecycle listeners.
package expo.modules.core

import android.content.Context
import expo.modules.core.interfaces.ReactActivityLifecycleListener

open class BasePackage {
    open fun createExportedModules(context: Context): List<ExportedModule> = emptyList()

    open fun createReactActivityLifecycleListeners(activityContext: Context): List<ReactActivityLifecycleListener> =
        emptyList()
}
