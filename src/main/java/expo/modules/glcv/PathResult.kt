package expo.modules.glcv

/**
 * path is the file system path without the scheme, and prefix is what gets re-added to output
 * URIs.
 */
data class PathResult(val path: String, val prefix: String)
