/*
 * Pairs an image Mat with a Double ratio, which destructures as (ratio, image).
 */
package expo.modules.glcv

import org.opencv.core.Mat

data class ResizeResult(val ratio: Double, val image: Mat)
