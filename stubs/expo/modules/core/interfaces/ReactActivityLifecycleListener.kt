// Stand-in for Expo's ReactActivityLifecycleListener (expo-modules-core), which the host app
// provides: the host calls it as its activity resumes.
package expo.modules.core.interfaces

import android.app.Activity

interface ReactActivityLifecycleListener {
    fun onResume(activity: Activity) {}
}
