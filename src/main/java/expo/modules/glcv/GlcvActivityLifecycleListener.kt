/*
 * On every React activity resume, loads the opencv_java3 native library, then initializes OpenCV
 * through its loader.
 */
package expo.modules.glcv

import android.app.Activity
import expo.modules.core.interfaces.ReactActivityLifecycleListener
import org.opencv.android.OpenCVLoader

class GlcvActivityLifecycleListener : ReactActivityLifecycleListener {
    override fun onResume(activity: Activity) {
        System.loadLibrary("opencv_java3")
        OpenCVLoader.initDebug()
    }
}
