/*
 * Immutable value holding a ratio, a list of OpenCV points, and a success flag.
 */
package expo.modules.glcv

import org.opencv.core.Point

data class DocumentInfoResult (
  val documentToImageAreaRatio: Double,
  val points: List<Point>,
  val success: Boolean
)
