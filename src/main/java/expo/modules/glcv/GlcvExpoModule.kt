package expo.modules.glcv

import android.content.Context
import android.os.Bundle

import expo.modules.core.ExportedModule
import expo.modules.core.ModuleRegistry
import expo.modules.core.ModuleRegistryDelegate
import expo.modules.core.Promise
import expo.modules.core.interfaces.ExpoMethod
import expo.modules.core.interfaces.services.UIManager
import expo.modules.interfaces.permissions.Permissions

import java.nio.file.Paths
import java.util.UUID

import kotlin.collections.ArrayList

import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc

class GlcvExpoModule(
    context: Context,
    private val moduleRegistryDelegate: ModuleRegistryDelegate = ModuleRegistryDelegate()
) :
    ExportedModule(context) {

    /**
     * Resolves a registry module of type T lazily through the delegate, so properties built on it
     * can be read only after onCreate has handed the registry over.
     */
    private inline fun <reified T> moduleRegistry() = moduleRegistryDelegate.getFromModuleRegistry<T>()


    private val permissionsManager: Permissions by moduleRegistry()
    private val uiManager: UIManager by moduleRegistry()

    override fun onCreate(moduleRegistry: ModuleRegistry) {
        moduleRegistryDelegate.onCreate(moduleRegistry)
    }

    @ExpoMethod
    fun getBlurryScore(fileUri: String, promise: Promise) {
        val image = readImage(fileUri)
        val score = OpenCvTools.getBlurryScore(image)
        // The score is a plain value, so releasing the native Mat here leaves nothing native alive
        // after the call.
        image.release()
        promise.resolve(score)
    }

    @ExpoMethod
    fun getDocumentCoords(fileUri: String, promise: Promise) {
        val image = readImage(fileUri)
        // Alg2 is tried first and Alg1 only if Alg2 fails the check below; if neither passes,
        // documentInfo keeps Alg1's result, whatever its success flag.
        val algs = listOf(::findContourAlg2, ::findContourAlg1)
        var documentInfo = DocumentInfoResult(0.0, mutableListOf(), false)
        for (alg in algs) {
            documentInfo = findDocument(image, alg)
            // The quadrilateral must cover more than 20% of the image to stop the search: 800x600
            // in a 1000x1000 image gives 0.48 and stops, while 300x300 gives 0.09 and moves on.
            if (documentInfo.success && documentInfo.documentToImageAreaRatio > 0.2) {
                break
            }
        }
        image.release()
        // Each point becomes its own Bundle, so JS receives an array of {x, y} objects, or an
        // empty array when four corners were not found.
        val pointsList = documentInfo.points.map {
            Bundle().apply {
                putDouble("x", it.x)
                putDouble("y", it.y)
            }
        }
        val bundle = Bundle().apply {
            putBoolean("success", documentInfo.success)
            putDouble("documentToImageAreaRatio", documentInfo.documentToImageAreaRatio)
            putParcelableArrayList("points", ArrayList(pointsList))
        }
        promise.resolve(bundle)
    }

    /**
     * Shared post-processing for both searches: only exactly four approximated corners yield
     * points and an area ratio, and any other count returns an empty list, ratio 0 and success
     * false. The contour is released here, so alg hands its ownership to this method.
     */
    fun findDocument(
        originalImage: Mat,
        alg: (Mat) -> FindContourResult
    ): DocumentInfoResult {
        val imageSizeActual = originalImage.size()
        val (ratio, contour) = alg(originalImage)
        if (contour == null) {
            return DocumentInfoResult(0.0, mutableListOf(), false)
        }
        val corners = OpenCvTools.approximateCurve(contour).toArray().let {
            OpenCvTools.takeCornerPoints(it).toList()
        }
        contour.release()
        var clockwisePoints = listOf<Point>()
        var documentToImageAreaRatio = 0.0
        var success = false
        if (corners.size == 4) {
            // Corners from the search image are divided by the ratio the search returned: ratio
            // 0.25 turns (100, 50) into (400, 200).
            val points = corners.map { Point(it.x / ratio, it.y / ratio) }
            clockwisePoints = OpenCvTools.sortByClockwise(points)
            val size = OpenCvTools.calculateDocumentSize(
                imageSizeActual,
                clockwisePoints[0],
                clockwisePoints[1],
                clockwisePoints[2],
                clockwisePoints[3]
            )
            documentToImageAreaRatio =
                (size.width * size.height) / (imageSizeActual.width * imageSizeActual.height)
            // A zero area counts as failure even with four corners.
            success = documentToImageAreaRatio > 0.0
        }
        return DocumentInfoResult(documentToImageAreaRatio, clockwisePoints, success)
    }

    /**
     * Runs a median-blur and Canny search on a copy passed through resizeByHeight with 500.0. If
     * no contour is found on the raw edges, it retries once on the prepareLinedCanvas output of a
     * fresh copy of the edges.
     */
    fun findContourAlg1(originalImage: Mat): FindContourResult {
        val image = originalImage.clone()
        val (ratio, resizedImage) = OpenCvTools.resizeByHeight(image, 500.0)
        image.release()
        val gray = Mat()
        Imgproc.cvtColor(resizedImage, gray, Imgproc.COLOR_BGR2GRAY)
        resizedImage.release()
        Imgproc.medianBlur(gray, gray, 7)
        Imgproc.Canny(gray, gray, 12.0, 150.0, 3, true)
        // The search runs on a copy so gray stays intact for the fallback pass.
        var clonedEdges = gray.clone()
        var contour = OpenCvTools.findContourExact(clonedEdges)

        if (contour == null) {
            clonedEdges.release()
            clonedEdges = gray.clone()
            clonedEdges = OpenCvTools.prepareLinedCanvas(clonedEdges)
            contour = OpenCvTools.findContourExact(clonedEdges)
        }
        gray.release()
        clonedEdges.release()
        return FindContourResult(ratio, contour)
    }


    /**
     * Runs a contrast-reduced Gaussian-blur and Canny search with a single findContour call and no
     * fallback; a null contour goes straight back to findDocument.
     */
    fun findContourAlg2(originalImage: Mat): FindContourResult {
        val image = originalImage.clone()
        // Multiplies every pixel value by 0.75 in place with no offset; -1 keeps the Mat's depth.
        image.convertTo(image, -1, 0.75, 0.0);
        val (ratio, resizedImage) = OpenCvTools.resize(image)
        image.release()
        val gray = Mat()
        Imgproc.cvtColor(resizedImage, gray, Imgproc.COLOR_BGR2GRAY)
        resizedImage.release()
        Imgproc.GaussianBlur(gray, gray, Size(3.0, 3.0), 20.0)
        Imgproc.Canny(gray, gray, 44.0, 224.0)

        Imgproc.morphologyEx(
            gray,
            gray,
            Imgproc.MORPH_CLOSE,
            Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(1.0, 1.0))
        )
        val clonedEdges = gray.clone()
        val contour = OpenCvTools.findContour(clonedEdges, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE, false)
        gray.release()
        clonedEdges.release()
        return FindContourResult(ratio, contour)
    }

    @ExpoMethod
    fun warpPerspective(fileUri: String, points: List<HashMap<String, Double>>, promise: Promise) {
        val image = readImage(fileUri)
        val warpedImage = OpenCvTools.warpPerspective(
            image,
            points.map { Point(it["x"]!!, it["y"]!!) }
        )
        val (path, prefix) = getPath(fileUri)
        val pathObject = Paths.get(path)
        // The random UUID makes each call write a new file: /d/a.jpg becomes /d/w_<uuid>a.jpg.
        val newFileName = pathObject.parent.resolve("w_${UUID.randomUUID()}${pathObject.fileName}")
        Imgcodecs.imwrite(
            newFileName.toString(),
            warpedImage
        )
        listOf(image, warpedImage).forEach { it.release() }
        promise.resolve(prefix + newFileName)
    }

    @ExpoMethod
    fun removeShadows(fileUri: String, promise: Promise) {
        val image = readImage(fileUri)
        val shadowFreeImage = OpenCvTools.removeShadows(image)
        val (path, prefix) = getPath(fileUri)
        val pathObject = Paths.get(path)
        // With the fixed sr_ prefix, repeated calls on the same input write to the same output
        // path.
        val newFileName = pathObject.parent.resolve("sr_${pathObject.fileName}")
        Imgcodecs.imwrite(
            newFileName.toString(),
            shadowFreeImage
        )
        listOf(image, shadowFreeImage).forEach { it.release() }
        promise.resolve(prefix + newFileName)
    }

    @ExpoMethod
    fun improveSharpness(fileUri: String, promise: Promise) {
        val source = readImage(fileUri)
        val image = OpenCvTools.improveSharpness(source)
        val (path, prefix) = getPath(fileUri)
        val pathObject = Paths.get(path)
        val newFileName = pathObject.parent.resolve("sharped_${pathObject.fileName}")
        Imgcodecs.imwrite(
            newFileName.toString(),
            image
        )
        listOf(source, image).forEach { it.release() }
        promise.resolve(prefix + newFileName)
    }

    @ExpoMethod
    fun toBlackWhite(fileUri: String, promise: Promise) {
        val source = readImage(fileUri)
        val image = OpenCvTools.toBlackWhite(source)
        val (path, prefix) = getPath(fileUri)
        val pathObject = Paths.get(path)
        val newFileName = pathObject.parent.resolve("black_white_${pathObject.fileName}")
        Imgcodecs.imwrite(
            newFileName.toString(),
            image
        )
        listOf(source, image).forEach { it.release() }
        promise.resolve(prefix + newFileName)
    }

    @ExpoMethod
    fun detailEnhance(fileUri: String, promise: Promise) {
        val source = readImage(fileUri)
        val image = OpenCvTools.detailEnhance(source)
        val (path, prefix) = getPath(fileUri)
        val pathObject = Paths.get(path)
        val newFileName = pathObject.parent.resolve("enhance_${pathObject.fileName}")
        Imgcodecs.imwrite(
            newFileName.toString(),
            image
        )
        listOf(source, image).forEach { it.release() }
        promise.resolve(prefix + newFileName)
    }

    private fun readImage(fileUri: String): Mat {
        // imread returns an empty Mat rather than throwing when the file cannot be decoded.
        return Imgcodecs.imread(getPath(fileUri).path)
    }

    private fun getPath(fileUri: String): PathResult {
        val path = fileUri.replace("file://", "")
        val prefix =
            if (fileUri.startsWith("file://")) {
                "file://"
            } else {
                ""
            }
        return PathResult(path, prefix)
    }

    override fun getName(): String {
        return "GlcvExpoModule"
    }
}
