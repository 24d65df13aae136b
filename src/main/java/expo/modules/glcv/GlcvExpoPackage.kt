/*
 * Registers GlcvExpoModule, built with the app context, as the only exported module, and supplies
 * a single GlcvActivityLifecycleListener for React activity lifecycle events.
 */
package expo.modules.glcv

import android.content.Context

import expo.modules.core.BasePackage
import expo.modules.core.ExportedModule

class GlcvExpoPackage : BasePackage() {
    override fun createExportedModules(context: Context): List<ExportedModule> {
        return listOf(
             GlcvExpoModule(context)
        )
    }

    override fun createReactActivityLifecycleListeners(activityContext: Context): List<GlcvActivityLifecycleListener> {
        return listOf(
            GlcvActivityLifecycleListener()
        )
    }
}
