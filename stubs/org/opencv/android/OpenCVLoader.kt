// Stand-in for OpenCVLoader of OpenCV's Android SDK, which the org.opencv jar lacks: loads the native
// OpenCV library as an app bundles it, and tells whether it could.
package org.opencv.android

object OpenCVLoader {
    @JvmStatic
    fun initDebug(): Boolean =
        try {
            System.loadLibrary("opencv_java3")
            true
        } catch (e: UnsatisfiedLinkError) {
            false
        }
}
