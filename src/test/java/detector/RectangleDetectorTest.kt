/*
 * Tests RectangleDetector on ZXing BitMatrix images drawn with setRegion. A filled square must
 * give exactly four points, one beside each corner in any order, while a bar touching two borders
 * must make detect throw NotFoundException.
 */
package detector

import com.google.zxing.NotFoundException
import com.google.zxing.common.BitMatrix
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs

class RectangleDetectorTest {
    @Test
    fun findsTheCornersOfASquareAroundTheCentre() {
        val image = BitMatrix(100, 100)
        image.setRegion(30, 30, 40, 40) // black square, corners 30 and 69
        val points = RectangleDetector(image).detect()
        assertEquals(4, points.size)
        val corners = listOf(30f to 30f, 30f to 69f, 69f to 30f, 69f to 69f)
        // Each found point lies within a pixel of its own corner of the square.
        val matched = points.map { p -> corners.indexOfFirst { abs(p.x - it.first) <= 1 && abs(p.y - it.second) <= 1 } }
        // Four distinct matched indices rule out two points lying near one corner; on failure the
        // message lists the points found.
        assertTrue(points.joinToString(), matched.all { it >= 0 } && matched.toSet().size == 4)
    }

    @Test
    fun aRegionThatReachesTheBorderIsNotFound() {
        val image = BitMatrix(100, 100)
        image.setRegion(0, 40, 100, 20) // a bar from edge to edge
        assertThrows(NotFoundException::class.java) { RectangleDetector(image).detect() }
    }
}
