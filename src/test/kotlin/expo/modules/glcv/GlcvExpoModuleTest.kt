package expo.modules.glcv

import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.math.abs

/** Each job as JavaScript calls it, through the package that the host loads. */
@RunWith(RobolectricTestRunner::class)
class GlcvExpoModuleTest {
    @get:Rule
    val folder = TemporaryFolder()

    // A 1000x1250 sheet seen in perspective, in a 1600x1250 photo.
    private val sheet = listOf(Point(405.0, 111.0), Point(1194.0, 157.0), Point(1118.0, 1039.0), Point(422.0, 1074.0))

    private fun photo(name: String, withSheet: Boolean = true, edit: (Mat) -> Unit = {}): File {
        ExpoHost.module
        val image = Mat(1250, 1600, CvType.CV_8UC3, Scalar(60.0, 75.0, 95.0))
        if (withSheet) {
            Imgproc.fillPoly(image, listOf(MatOfPoint(*sheet.toTypedArray())), Scalar(225.0, 230.0, 235.0))
            Imgproc.putText(image, "Hello page", Point(550.0, 600.0), Imgproc.FONT_HERSHEY_SIMPLEX, 2.0, Scalar(30.0, 30.0, 30.0), 5)
        }
        edit(image)
        return File(folder.root, name).also { Imgcodecs.imwrite(it.path, image) }
    }

    /** Runs a job that writes a file next to its input, and reads that file. */
    private fun written(method: String, prefix: String, input: File): Mat {
        val output = File(input.parentFile, prefix + input.name)
        assertEquals("file://$output", ExpoHost.call(method, "file://$input"))
        return Imgcodecs.imread(output.path).also { assertEquals(Size(1600.0, 1250.0), it.size()) }
    }

    @Test
    fun packageGivesTheModuleAndTheListenerThatLoadsOpenCv() {
        assertEquals("GlcvExpoModule", ExpoHost.module.getName())
        // A native call: the package's listener loaded OpenCV as the activity resumed.
        assertTrue(Core.getVersionString().startsWith("4."))
    }

    @Test
    fun getBlurryScoreIsHigherForASharpPhoto() {
        val sharp = photo("sharp.png")
        val blurred = photo("blurred.png") { Imgproc.GaussianBlur(it, it, Size(15.0, 15.0), 5.0) }
        assertTrue(ExpoHost.call("getBlurryScore", sharp.path) as Double > ExpoHost.call("getBlurryScore", blurred.path) as Double)
    }

    @Test
    fun getDocumentCoordsFindsTheSheetsCornersClockwise() {
        fun assertFinds(corners: List<Point>, image: File, ratios: ClosedRange<Double>, within: Double) {
            val result = ExpoHost.call("getDocumentCoords", "file://$image") as Bundle
            assertTrue(result.getBoolean("success"))
            val ratio = result.getDouble("documentToImageAreaRatio")
            assertTrue("$ratio", ratio in ratios)
            @Suppress("DEPRECATION")
            val points = result.getParcelableArrayList<Bundle>("points")!!
            assertEquals(4, points.size)
            points.zip(corners).forEach { (found, drawn) ->
                assertEquals(drawn.x, found.getDouble("x"), within)
                assertEquals(drawn.y, found.getDouble("y"), within)
            }
        }
        assertFinds(sheet, photo("page.png"), 0.2..1.0, 3.0)
        // A small sheet, under a fifth of the photo, with a dark box on it: the sheet is found, not
        // the box. The search that takes over works at 500 px high, so 1 px there is 2.5 px here.
        val small = listOf(Point(600.0, 350.0), Point(900.0, 370.0), Point(880.0, 760.0), Point(605.0, 780.0))
        assertFinds(small, photo("small.png", withSheet = false) {
            Imgproc.fillPoly(it, listOf(MatOfPoint(*small.toTypedArray())), Scalar(225.0, 230.0, 235.0))
            Imgproc.rectangle(it, Rect(670, 450, 150, 230), Scalar(20.0, 20.0, 20.0), -1)
        }, 0.0..0.2, 8.0)
    }

    @Test
    fun getDocumentCoordsFindsNothingWithoutASheet() {
        val result = ExpoHost.call("getDocumentCoords", photo("table.png", withSheet = false).path) as Bundle
        assertFalse(result.getBoolean("success"))
        assertEquals(0.0, result.getDouble("documentToImageAreaRatio"), 0.0)
        @Suppress("DEPRECATION")
        assertTrue(result.getParcelableArrayList<Bundle>("points")!!.isEmpty())
    }

    @Test
    fun warpPerspectiveWritesTheSheetAlone() {
        val input = photo("page.png")
        // The corners in another order: the job sorts them.
        val corners = ExpoHost.corners(1118.0, 1039.0, 405.0, 111.0, 422.0, 1074.0, 1194.0, 157.0)
        val uri = ExpoHost.call("warpPerspective", "file://$input", corners) as String
        assertTrue(uri, Regex("file://${input.parent}/w_[0-9a-f-]{36}page\\.png").matches(uri))
        val warped = Imgcodecs.imread(uri.removePrefix("file://"))
        // The sheet's own proportions, 1000 by 1250, and nothing of the table.
        assertEquals(0.8, warped.width() / warped.height().toDouble(), 0.02)
        assertTrue(warped.height() in 900..1000)
        assertTrue(Core.mean(warped).`val`.take(3).all { it > 200.0 })
    }

    @Test
    fun removeShadowsEvensOutAShadow() {
        // A shadow over the left half of the sheet.
        val input = photo("shadow.png") { Core.multiply(it.submat(Rect(0, 0, 760, 1250)), Scalar(0.6, 0.6, 0.6), it.submat(Rect(0, 0, 760, 1250))) }
        val output = written("removeShadows", "sr_", input)
        fun gap(image: Mat) = abs(Core.mean(image.submat(Rect(800, 300, 200, 200))).`val`[0] -
            Core.mean(image.submat(Rect(500, 300, 200, 200))).`val`[0])
        assertTrue(gap(output) < gap(Imgcodecs.imread(input.path)) / 4)
    }

    @Test
    fun improveSharpnessSharpens() {
        val input = photo("page.png")
        assertTrue(OpenCvTools.getBlurryScore(written("improveSharpness", "sharped_", input)) > OpenCvTools.getBlurryScore(Imgcodecs.imread(input.path)))
    }

    @Test
    fun detailEnhanceEnhancesDetail() {
        val input = photo("page.png")
        assertTrue(OpenCvTools.getBlurryScore(written("detailEnhance", "enhance_", input)) > OpenCvTools.getBlurryScore(Imgcodecs.imread(input.path)))
    }

    @Test
    fun toBlackWhiteKeepsOnlyBlackAndWhiteAndThePlainPath() {
        val input = photo("page.png")
        val output = File(input.parentFile, "black_white_page.png")
        // A plain path comes back plain, where the other jobs give file:// as they were given it.
        assertEquals(output.path, ExpoHost.call("toBlackWhite", input.path))
        val image = Imgcodecs.imread(output.path, Imgcodecs.IMREAD_GRAYSCALE)
        val values = Mat()
        Core.inRange(image, Scalar(1.0), Scalar(254.0), values)
        assertEquals(0, Core.countNonZero(values))
        assertEquals(setOf(0.0, 255.0), Core.minMaxLoc(image).let { setOf(it.minVal, it.maxVal) })
    }
}
