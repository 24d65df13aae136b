/*
 * Image-processing helpers for scanning a document with OpenCV: picking and ordering the four
 * corners of a quadrilateral, correcting its perspective to an estimated true aspect ratio,
 * searching for outline contours, and filters for blur scoring, shadow removal, sharpening and
 * thresholding. warpPerspective first orders the corners with sortByClockwise, then calls
 * calculateDocumentSize, which uses dot and calculateProjectedSize to choose the output size
 * before warping. findContourExact uses approximateCurve to test each contour for four convex
 * corners. The object holds no state, and each method that returns an image allocates a new Mat
 * and leaves it to the caller to release.
 */
package expo.modules.glcv

import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfDouble
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.MatOfPoint3f
import org.opencv.core.Point
import org.opencv.core.Point3
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.opencv.photo.Photo
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

object OpenCvTools {
    /**
     * Picks corners by extreme sums: smallest x+y is top-left, smallest y−x top-right, largest x+y
     * bottom-right, largest y−x bottom-left, since image y grows downward. For the square
     * (0,0),(10,0),(10,10),(0,10) this yields exactly that order. Inputs with fewer than four
     * points are returned unchanged, and one point can win two criteria, so entries may repeat.
     */
    @JvmStatic
    fun takeCornerPoints(src: Array<Point>): Array<Point> {
        if (src.size < 4) {
            return src
        }

        val xySum = compareBy<Point> { it.y  + it.x }
        val xyDiff = compareBy<Point> { it.y  - it.x }

        return listOf(
            src.minWithOrNull(xySum),
            src.minWithOrNull(xyDiff),
            src.maxWithOrNull(xySum),
            src.maxWithOrNull(xyDiff),
        ).filterNotNull().toTypedArray()
    }
    /**
     * Scores sharpness as the variance of the Laplacian of a grayscale copy, so lower values mean
     * a blurrier image. The input must be 3-channel BGR. The Laplacian's delta of 1.0 shifts every
     * value equally and leaves the variance unchanged.
     */
    @JvmStatic
    fun getBlurryScore(mat: Mat): Double {
        val gray = mat.clone()
        Imgproc.cvtColor(gray, gray, Imgproc.COLOR_BGR2GRAY)

        val laplacian = Mat()
        Imgproc.Laplacian(gray, laplacian, CvType.CV_64F, 3, 1.0, 1.0)
        val stddev = MatOfDouble()
        Core.meanStdDev(laplacian, MatOfDouble(), stddev)

        gray.release()
        laplacian.release()

        // The standard deviation in element (0,0) is squared to give the variance.
        return stddev[0, 0][0].pow(2)
    }

    /**
     * Expects at least four points; after clockwise ordering they map to the rectangle's corners
     * top-left, top-right, bottom-right and bottom-left.
     */
    @JvmStatic
    fun warpPerspective(originalImage: Mat, points: List<Point>): Mat {
        val corners = sortByClockwise(points)
        val imageSize = originalImage.size()
        // A NaN estimate comes back as Size(0,0), which gives an empty warp.
        val documentSize = calculateDocumentSize(imageSize, corners[0], corners[1], corners[2], corners[3])

        val projection = MatOfPoint2f(
            Point(.0, .0),
            Point(documentSize.width, .0),
            Point(documentSize.width, documentSize.height),
            Point(.0, documentSize.height)
        )
        val perspectiveTransform = Imgproc.getPerspectiveTransform(
            MatOfPoint2f(corners[0], corners[1], corners[2], corners[3]),
            projection
        )
        val resultImage = Mat()
        Imgproc.warpPerspective(originalImage, resultImage, perspectiveTransform, documentSize)

        return resultImage
    }

    @JvmStatic
    fun calculateDocumentSize(imageSize: Size, tl: Point, tr: Point, br: Point, bl: Point): Size {

        // Corners are lifted to homogeneous coordinates (z = 1) so that cross and dot products
        // yield projective scale factors.
        val originalF: Point3 = Point3(tl.x, tl.y, 1.0)
        val sizeXf: Point3 = Point3(tr.x, tr.y, 1.0)
        val sizeYf: Point3 = Point3(bl.x, bl.y, 1.0)
        val ortCenterF: Point3 = Point3(br.x, br.y, 1.0)

        //Find indexes of aspect ratio of the quad edges
        val k2 = originalF
            .cross(ortCenterF)
            .dot(sizeYf) / sizeXf
            .cross(ortCenterF)
            .dot(sizeYf)
        // Same ratio as k2, with the roles of the top-right and bottom-left corners swapped.
        val k3 = originalF
            .cross(ortCenterF)
            .dot(sizeXf) / sizeYf
            .cross(ortCenterF)
            .dot(sizeXf)

        // Edge vectors n2 = k2 * tr - tl and n3 = k3 * bl - tl
        val n2Mat = MatOfPoint3f()
        // Each corner is a one-element MatOfPoint3f, so the scalar multiply and subtract act on
        // all three components.
        Core.multiply(MatOfPoint3f(sizeXf), Scalar(k2, k2, k2), n2Mat)
        Core.subtract(n2Mat, MatOfPoint3f(originalF), n2Mat)
        val n2 = n2Mat.toArray()[0]
        val n3Mat = MatOfPoint3f()
        Core.multiply(MatOfPoint3f(sizeYf), Scalar(k3, k3, k3), n3Mat)
        Core.subtract(n3Mat, MatOfPoint3f(originalF), n3Mat)
        val n3 = n3Mat.toArray()[0]

        // Estimate the focal length and the width/height ratio of the document
        val u0 = imageSize.width / 2.0
        val v0 = imageSize.height / 2.0
        val n23z = n2.z * n3.z
        // Focal length from requiring the two edge directions to be perpendicular, with the
        // principal point at the image centre; abs keeps the root real when noise makes the term
        // negative.
        val f1 = sqrt(abs(1.0 / n23z *
                (n2.x * n3.x - (n2.x * n3.z + n3.x * n2.z) * u0 + n23z * u0 * u0 +
                        (n2.y * n3.y - (n3.z * n2.y + n3.y * n2.z) * v0 + n23z * v0 * v0))))

        // Camera intrinsic matrix, row-major: [f1 0 u0; 0 f1 v0; 0 0 1].
        val K = Mat(3, 3, CvType.CV_64F)
        K.put(0, 0, f1, 0.0, u0, 0.0, f1, v0, 0.0, 0.0, 1.0)
        val K_t = Mat(3, 3, CvType.CV_64F)
        Core.transpose(K, K_t)
        val K_inv_t = K_t.inv()
        val K_inv = K.inv()
        // dot multiplies a row vector by a matrix, so f0 = n2ᵀ·K⁻ᵀ·K⁻¹·n2; the same product for n3
        // sits under the root, making hwRatio the document's width divided by its height.
        val iis = dot(n2, K_inv_t)
        val f0 = n2.dot(dot(iis, K_inv))
        val hwRatio = sqrt(f0 / n3.dot(
            dot(
                dot(n3, K_inv_t
            ), K_inv)))

        // The quadrilateral's size as the image shows it
        val projectedSize = calculateProjectedSize(tl, tr, br, bl)
        // A zero projected height makes this ratio infinite, or NaN when the width is also zero.
        val projectedRatio = projectedSize.width / projectedSize.height

        // Keeps one measured side and stretches the other to the estimated ratio. Example: hwRatio
        // 0.7 against a projected 800×1000 (ratio 0.8) gives Size(800, about 1142.9).
        return if (hwRatio.isNaN() || projectedRatio.isNaN()) {
            Size(0.0, 0.0)
        } else if (hwRatio < projectedRatio) {
            Size(projectedSize.width, projectedSize.width / hwRatio)
        } else {
            Size(projectedSize.height * hwRatio, projectedSize.height)
        }
    }

    /**
     * Row vector times 3x3 matrix: component j is point · column j of matrix.
     */
    @JvmStatic
    fun dot(point: Point3, matrix: Mat): Point3 {
        // Only the first channel of each matrix element is read.
        return Point3(
            point.dot(Point3(matrix.get(0, 0)[0], matrix.get(1, 0)[0], matrix.get(2, 0)[0])),
            point.dot(Point3(matrix.get(0, 1)[0], matrix.get(1, 1)[0], matrix.get(2, 1)[0])),
            point.dot(Point3(matrix.get(0, 2)[0], matrix.get(1, 2)[0], matrix.get(2, 2)[0]))
        )
    }

    /**
     * Width is the longer of the top and bottom edges and height the longer of the left and right
     * edges, so a 100-wide top with a 120-wide bottom gives width 120.
     */
    @JvmStatic
    fun calculateProjectedSize(tl: Point, tr: Point, br: Point, bl: Point): Size {
        return Size(
            max(
                sqrt((br.x - bl.x).pow(2.0) + (br.y - bl.y).pow(2.0)),
                sqrt((tr.x - tl.x).pow(2.0) + (tr.y - tl.y).pow(2.0)),
            ),
            max(
                sqrt((tr.x - br.x).pow(2.0) + (tr.y - br.y).pow(2.0)),
                sqrt((tl.x - bl.x).pow(2.0) + (tl.y - bl.y).pow(2.0))
            )
        )
    }

    /**
     * For each channel, dilating with a 7×7 ellipse removes thin dark strokes and a 21-pixel
     * median blur smooths what remains into a background estimate. Subtracting that background and
     * inverting leaves paper near white and ink dark, and min-max normalisation stretches each
     * plane to 8-bit 0..255. Only the merged normalised image is returned.
     */
    @JvmStatic
    fun removeShadows(mat: Mat): Mat {
        val rgbPlanes = ArrayList<Mat>()
        Core.split(mat, rgbPlanes)
        val resultPlanes = ArrayList<Mat>()
        val result_normPlanes = ArrayList<Mat>()
        for (plane in rgbPlanes) {
            val dilatedImg = Mat()
            Imgproc.dilate(plane, dilatedImg, Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, Size(7.0, 7.0)))
            val bgImg = Mat()
            Imgproc.medianBlur(dilatedImg, bgImg, 21)
            val result = Mat()
            Core.absdiff(plane, bgImg, result)
            // Inverted in place.
            Core.bitwise_not(result, result)
            val normImg = Mat()
            Core.normalize(
                result,
                normImg,
                0.0,
                255.0,
                Core.NORM_MINMAX,
                CvType.CV_8UC1
            )
            resultPlanes.add(result)
            result_normPlanes.add(normImg)
            // Per-plane intermediates are released inside the loop.
            listOf(dilatedImg, bgImg).forEach { it.release() }
        }
        val result = Mat()
        Core.merge(resultPlanes, result)
        val result_norm = Mat()
        Core.merge(result_normPlanes, result_norm)

        result.release()
        rgbPlanes.forEach { it.release() }
        (resultPlanes + result_normPlanes).forEach { it.release() }
        return result_norm
    }

    /**
     * Unsharp mask: 1.5·image − 0.5·blur, with sigma 3 and the kernel size derived from sigma
     * because Size(0,0) is passed.
     */
    @JvmStatic
    fun improveSharpness(mat: Mat): Mat {
        val dst = Mat()
        Imgproc.GaussianBlur(mat, dst, Size(0.0, 0.0), 3.0)
        Core.addWeighted(mat, 1.5, dst, -0.5, 0.0, dst)

        return dst
    }
    /**
     * Converts BGR to gray, then applies Otsu thresholding, which picks its own threshold, so the
     * 0.0 passed here is not used.
     */
    @JvmStatic
    fun toBlackWhite(mat: Mat): Mat {
        val gray = Mat()
        Imgproc.cvtColor(mat, gray, Imgproc.COLOR_BGR2GRAY)

        return prepareWithThreshold(gray, 0.0, 255.0)
    }

    @JvmStatic
    fun detailEnhance(mat: Mat): Mat {
        return Mat().apply { Photo.detailEnhance(mat, this) }
    }

    /**
     * The point nearest (0,0) becomes the anchor, and the rest are sorted by clockwise angle from
     * straight up in a y-up frame. Example: tl(0,0), tr(10,0), br(10,10), bl(0,10) flip to
     * (0,10),(10,10),(10,0),(0,0); from the anchor, tr is at π/2, br at 3π/4 and bl at π, giving
     * tl, tr, br, bl.
     */
    @JvmStatic
    fun sortByClockwise(points: List<Point>): List<Point> {
        if (points.isEmpty()) return points
        // Non-null because the list is non-empty.
        val maxYValue = points.map { it.y }.maxOrNull()!!

        // Find index of the point closest to (0, 0)
        val nearestToOriginIndex = points.withIndex().minByOrNull {
            // The length of this open two-point polyline is the point's distance from the origin;
            // on ties the first index wins.
            Imgproc.arcLength(
                MatOfPoint2f(Point(.0, .0), it.value),
                false)
        }!!.index

        // Flip the y axis so that y grows upwards
        val pointsConverted = points.map { Point(it.x, maxYValue - it.y) }

        // Point that points are going to be sorted relatively to
        val anchor = pointsConverted[nearestToOriginIndex]
        val reference = Point(.0, 1.0)
        // Ties in angle are broken by distance, and the original unflipped points are returned in
        // the sorted order.
        val sortedPoints = pointsConverted
            .mapIndexed { index: Int, it: Point -> points[index] to getAngleAndDistance(anchor, it, reference) }
            .sortedWith(compareBy({ it.second.first }, { it.second.second })).map { it.first }
        return sortedPoints
    }

    /**
     * Returns the clockwise angle from refVec in [0, 2π) and the distance. atan2(cross, dot) is 0
     * along refVec and π/2 a quarter turn clockwise. A point equal to origin gets −π, so it sorts
     * before all others.
     */
    @JvmStatic
    fun getAngleAndDistance(origin: Point, point: Point, refVec: Point): Pair<Double, Double> {
        val v = Point(point.x - origin.x, point.y - origin.y)
        val vNorm = hypot(v.x, v.y)
        return if (vNorm == .0) {
            Pair(-Math.PI, .0)
        } else {
            val normalized = Point(v.x / vNorm, v.y / vNorm)
            val dotProduct = normalized.x * refVec.x + normalized.y * refVec.y
            val crossProduct = normalized.x * refVec.y - normalized.y * refVec.x
            val angle = atan2(crossProduct, dotProduct)
            // Negative angles wrap by adding 2π, so −π/2 becomes 3π/2.
            if (angle < 0) {
                Pair(2 * Math.PI + angle, vNorm)
            } else {
                Pair(angle, vNorm)
            }
        }
    }

    /**
     * The tolerance is 2% of the closed perimeter, so a 1000-pixel outline may deviate by up to 20
     * pixels.
     */
    @JvmStatic
    fun approximateCurve(contour: MatOfPoint): MatOfPoint2f {
        val peri =
            Imgproc.arcLength(MatOfPoint2f(*contour.toArray()), true)
        val result = MatOfPoint2f()
        Imgproc.approxPolyDP(
            MatOfPoint2f(*contour.toArray()),
            result,
            0.02 * peri,
            true
        )
        return result
    }

    /**
     * Returns the contour with no parent that has the largest bounding-box area, with ties broken
     * by longer arc length, or null if no contour is found.
     */
    @JvmStatic
    fun findContour(mat: Mat, mode: Int, method: Int, closed: Boolean = true): MatOfPoint? {
        val contours = ArrayList<MatOfPoint>()

        val hierarchy = Mat()
        Imgproc.findContours(
            mat,
            contours,
            hierarchy,
            mode,
            method
        )

        // Reversed so that sorting puts the largest contour first.
        val largestFirst = compareBy<Pair<Int, MatOfPoint>> {
            Imgproc.boundingRect(it.second).area()
        }.thenBy {
            Imgproc.arcLength(
                MatOfPoint2f(*it.second.toArray()),
                closed
            )
        }.reversed()

        // Keep only contours without a parent
        return contours.mapIndexed { index: Int, point: MatOfPoint -> Pair(index, point) }
            .filter { (index, _) -> (hierarchy[0, index][3] < 0) }
            .sortedWith(largestFirst).map { (_, point) -> point }
            .firstOrNull()
    }

    /**
     * RETR_TREE also returns nested contours, so an inner quadrilateral can be chosen.
     */
    @JvmStatic
    fun findContourExact(mat: Mat): MatOfPoint? {
        val contours = ArrayList<MatOfPoint>()

        Imgproc.findContours(
            mat,
            contours,
            Mat(),
            Imgproc.RETR_TREE,
            Imgproc.CHAIN_APPROX_SIMPLE
        )

        var largestContour: MatOfPoint? = null
        // Starting at 0 means a quadrilateral with zero area is never chosen.
        var largestArea = 0.0

        for (contour in contours) {
            val approxMat = approximateCurve(contour)
            val area = Imgproc.contourArea(approxMat)
            if (approxMat.size().height == 4.0 && Imgproc.isContourConvex(
                    MatOfPoint(
                        *approxMat.toArray()
                    )
                )
                && largestArea < area
            ) {
                // Keeps the convex quadrilateral with the largest positive area, returning the
                // unapproximated contour.
                largestContour = contour
                largestArea = area
            }
        }

        return largestContour
    }

    /**
     * Finds line segments (1-pixel and 1-degree resolution, 30 votes, at least 50 long, gaps up to
     * 30), extends each across the image, draws it 3 pixels wide and white on black, and returns
     * the Canny edges of that drawing.
     */
    @JvmStatic
    fun prepareLinedCanvas(mat: Mat): Mat {
        val lines = Mat()
        Imgproc.HoughLinesP(
            mat,
            lines,
            1.0,
            Math.PI / 180,
            30,
            50.0,
            30.0
        )
        val imageSize = mat.size()
        val canvas = Mat(imageSize, CvType.CV_8UC3, Scalar(0.0, 0.0, 0.0))

        for (row in 0 until lines.rows()) {
            val vec = lines.get(row, 0)
            val x1 = vec[0]
            val y1 = vec[1]
            val x2 = vec[2]
            val y2 = vec[3]

            val norm = sqrt((x1 - x2).pow(2.0) + (y1 - y2).pow(2.0))

            // Extends each end by the image width. Example: width 1000 and a segment 100 long give
            // scale 11, so each end moves 1000 pixels beyond the segment.
            val scale = 1 + imageSize.width / norm
            val x_start = x2 + scale * (x1 - x2)
            val y_start = y2 + scale * (y1 - y2)
            val x_end = x1 + scale * (x2 - x1)
            val y_end = y1 + scale * (y2 - y1)
            Imgproc.line(
                canvas,
                Point(x_start, y_start),
                Point(x_end, y_end),
                Scalar(255.0, 255.0, 255.0),
                3,
                Imgproc.LINE_AA
            )
        }
        val edges = Mat()
        Imgproc.Canny(canvas, edges, 1.0, 255.0, 3, false)
        return edges
    }

    /**
     * THRESH_OTSU combined with the binary mode computes its own threshold, so thresh is not used;
     * Otsu needs an 8-bit single-channel input.
     */
    @JvmStatic
    fun prepareWithThreshold(mat: Mat, thresh: Double, maxVal: Double): Mat {
        val bw = Mat(mat.rows(), mat.cols(), mat.type())
        Imgproc.threshold(mat, bw, thresh, maxVal, Imgproc.THRESH_OTSU)

        return bw
    }

    /**
     * A sigmaX of 0 makes OpenCV derive sigma from the kernel size.
     */
    @JvmStatic
    fun gaussianBlur(mat: Mat, kernelSize: Size, sigmaX: Double = 0.0): Mat {
        val blurred = Mat(mat.rows(), mat.cols(), mat.type())
        Imgproc.GaussianBlur(mat, blurred, kernelSize, sigmaX)
        return blurred
    }

    /**
     * Scales both axes by the same factor so the area approaches expectedPixels: 4000×3000 gives
     * sqrt(2e6/12e6) ≈ 0.408, about 1633×1225. Smaller images are enlarged.
     */
    @JvmStatic
    fun resize(mat: Mat, expectedPixels: Double = 2E06): ResizeResult {
        val scaleFactor = sqrt(expectedPixels / (mat.width() * mat.height()))
        val dst = Mat()
        Imgproc.resize(mat, dst, Size(), scaleFactor, scaleFactor, Imgproc.INTER_AREA)

        return ResizeResult(scaleFactor, dst)
    }



    /**
     * Fixes the height and keeps the aspect ratio: 3000 pixels high gives a factor of about 0.267.
     */
    @JvmStatic
    fun resizeByHeight(mat: Mat, height: Double = 800.0): ResizeResult {
        val srcSize = mat.size()
        val scaleFactor = height / srcSize.height
        val dsize = Size(srcSize.width * scaleFactor, height)
        val dst = Mat()
        Imgproc.resize(mat, dst, dsize)

        return ResizeResult(scaleFactor, dst)
    }
}
