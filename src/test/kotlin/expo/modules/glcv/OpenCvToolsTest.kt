/*
 * Tests the OpenCvTools helpers directly: picking corners from an outline, sorting corners
 * clockwise, estimating the warped size, and downscaling. All tests share four corners of a
 * rectangle seen in perspective.
 */
package expo.modules.glcv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Size
import org.robolectric.RobolectricTestRunner

/** The rules that finding and warping a document rest on. */
@RunWith(RobolectricTestRunner::class)
class OpenCvToolsTest {
    private val tl = Point(547.0, 317.0)
    private val tr = Point(1019.0, 282.0)
    private val br = Point(1055.0, 935.0)
    private val bl = Point(621.0, 906.0)

    @Before
    fun loadOpenCv() {
        // Touching the module runs the package's listener, which loads OpenCV's native library
        // before any Mat is built.
        ExpoHost.module
    }

    @Test
    fun takeCornerPointsPicksTheFourCorners() {
        val three = arrayOf(tl, tr, br)
        // Fewer than four points come back as the same array.
        assertSame(three, OpenCvTools.takeCornerPoints(three))
        // The other four points are edge midpoints: (783, 300) lies halfway between tl and tr.
        val outline = arrayOf(Point(783.0, 300.0), br, tl, Point(1037.0, 608.0), bl, Point(838.0, 920.0), tr, Point(584.0, 611.0))
        assertEquals(listOf(tl, tr, br, bl), OpenCvTools.takeCornerPoints(outline).toList())
    }

    @Test
    fun sortByClockwiseStartsTopLeft() {
        assertEquals(listOf(tl, tr, br, bl), OpenCvTools.sortByClockwise(listOf(br, bl, tr, tl)))
    }

    @Test
    fun calculateDocumentSizeRestoresTheProportions() {
        // A 600x800 rectangle seen in perspective: the longer projected edge stays, the other
        // takes the rectangle's own proportions.
        val size = OpenCvTools.calculateDocumentSize(Size(1600.0, 1250.0), tl, tr, br, bl)
        // 654 is the longer side edge, from tr to br: dx 36, dy 653.
        assertEquals(654.0, size.height, 1.0)
        assertEquals(0.75, size.width / size.height, 0.01)
        // Corners on one line.
        val line = List(4) { Point(100.0 * it, 50.0 * it) }
        // Collinear corners enclose no area and give a zero size.
        assertEquals(Size(0.0, 0.0), OpenCvTools.calculateDocumentSize(Size(1600.0, 1250.0), line[0], line[1], line[2], line[3]))
    }

    @Test
    fun resizeGivesTheExpectedPixelCount() {
        val (ratio, resized) = OpenCvTools.resize(Mat(3000, 4000, CvType.CV_8UC1))
        // 3000x4000 is 12 million pixels, so the ratio is about √(2/12) ≈ 0.41.
        assertEquals(2E06, resized.width() * resized.height().toDouble(), 2E04)
        assertEquals(resized.width() / 4000.0, ratio, 0.001)
    }
}
