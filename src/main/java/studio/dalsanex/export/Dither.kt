/*
 * Maps each pixel to the nearest of six palette colours in OKLab, computed by lab, and spreads
 * each pixel's leftover error to unvisited neighbours through two row buffers that are swapped
 * after every row. An optional callback receives progress percentages, ending at 100.
 */
package studio.dalsanex.export

import android.graphics.Color
import kotlin.math.pow

object Dither {
    val nominal: IntArray = intArrayOf(Color.BLACK, Color.WHITE, Color.RED, Color.YELLOW, Color.BLUE, Color.GREEN)

    // sRGB gamma expansion
    private fun linear(x: Double) = if (x <= 0.04045) x / 12.92 else ((x + 0.055) / 1.055).pow(2.4)

    // Converts a packed RGB colour to OKLab
    fun lab(colour: Int): DoubleArray {
        // Only the low 24 bits are read, so any alpha byte is ignored.
        val r = linear(((colour shr 16) and 255) / 255.0)
        val g = linear(((colour shr 8) and 255) / 255.0)
        val b = linear((colour and 255) / 255.0)
        val l = Math.cbrt(0.4122214708 * r + 0.5363325363 * g + 0.0514459929 * b)
        val m = Math.cbrt(0.2119034982 * r + 0.6806995451 * g + 0.1073969566 * b)
        val s = Math.cbrt(0.0883024619 * r + 0.2817188376 * g + 0.6299787005 * b)
        return doubleArrayOf(
            0.2104542553 * l + 0.7936177850 * m - 0.0040720468 * s,
            1.9779984951 * l - 2.4285922050 * m + 0.4505937099 * s,
            0.0259040371 * l + 0.7827717662 * m - 0.8086757660 * s,
        )
    }

    // Serpentine Floyd-Steinberg dithering onto the palette, matching colours in OKLab
    fun apply(
        input: IntArray,
        width: Int,
        height: Int,
        palette: IntArray = nominal,
        progress: (Int) -> Unit = {},
    ): IntArray {
        // Exactly six palette colours are required, and input must hold width times height pixels.
        require(width > 0 && height > 0 && input.size == width * height && palette.size == 6)
        val labs = Array(palette.size) { lab(palette[it]) }
        val output = IntArray(input.size)
        // Error rows padded by one cell on each side
        var current = Array(width + 2) { DoubleArray(3) }
        var next = Array(width + 2) { DoubleArray(3) }
        for (y in 0 until height) {
            // Even rows run left to right, odd rows right to left.
            val direction = if (y % 2 == 0) 1 else -1
            val xs = if (direction == 1) 0 until width else width - 1 downTo 0
            for (x in xs) {
                val index = y * width + x
                val source = lab(input[index])
                // Lightness is pushed away from the midpoint by a small cubic term: L 0.8 becomes
                // about 0.809 and L 0.2 about 0.191, while 0, 0.5 and 1 stay unchanged.
                val shaped = (source[0] + (source[0] - 0.5) * 0.18 * source[0] * (1.0 - source[0])).coerceIn(0.0, 1.0)
                val corrected = DoubleArray(3).also { correction ->
                    correction[0] = shaped + current[x + 1][0]
                    correction[1] = source[1] * 1.2 + current[x + 1][1]
                    correction[2] = source[2] * 1.2 + current[x + 1][2]
                }
                var best = 0
                var distance = (0..2).sumOf { (corrected[it] - labs[0][it]).pow(2) }
                for (i in 1 until labs.size) {
                    val candidate = (0..2).sumOf { (corrected[it] - labs[i][it]).pow(2) }
                    // Strict comparison keeps the earlier palette entry on a tie.
                    if (distance > candidate) { distance = candidate; best = i }
                }
                output[index] = palette[best]
                val px = x + 1
                for (channel in 0..2) {
                    val error = corrected[channel] - labs[best][channel]
                    // The 7, 3, 5 and 1 sixteenths sum to one; at row ends a share lands in a
                    // padding cell that no pixel reads.
                    current[px + direction][channel] += error * 7 / 16.0
                    next[px - direction][channel] += error * 3 / 16.0
                    next[px][channel] += error * 5 / 16.0
                    next[px + direction][channel] += error / 16.0
                }
            }
            // The finished row is cleared before the swap so it can serve as the empty next row.
            current.forEach { it.fill(0.0) }
            // Reports every 32nd row, starting with 0.
            if (y % 32 == 0) progress(y * 100 / height)
            val old = current; current = next; next = old
        }
        progress(100)
        return output
    }
}
