/*
 * Pairs a ratio with an OpenCV contour, which may be null.
 */
package expo.modules.glcv

import org.opencv.core.MatOfPoint

data class FindContourResult (
  val ratio: Double,
  val contour: MatOfPoint?
)
