/*
 * Copies an encoded PNG chunk by chunk, checking each length, and returns the copy with one extra
 * text chunk.
 */
package studio.dalsanex.export

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.zip.CRC32

object PngMetadata {
    // Inserts a text chunk right before the IEND chunk
    fun label(bytes: ByteArray): ByteArray {
        require(bytes.size > 20 && bytes.copyOfRange(0, 8).contentEquals(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))) { "Expected a PNG file" }
        val text = "Comment\u0000AI-generated image, made with Masters Studio".toByteArray(Charsets.ISO_8859_1)
        val chunkType = "tEXt".toByteArray(Charsets.US_ASCII)
        // The CRC covers the chunk type and data but not the length field, as the PNG format
        // requires.
        val crc = CRC32().apply { update(chunkType); update(text) }.value.toInt()
        val output = ByteArrayOutputStream(bytes.size + text.size + 12)
        output.write(bytes, 0, 8)
        var position = 8; var inserted = false
        while (position + 12 <= bytes.size) {
            val length = ByteBuffer.wrap(bytes, position, 4).int
            // The sum is computed as a Long so a huge length cannot overflow the bound check.
            require(length >= 0 && position + 12L + length <= bytes.size) { "Invalid PNG chunk" }
            val type = String(bytes, position + 4, 4, Charsets.US_ASCII)
            if (type == "IEND") {
                output.write(ByteBuffer.allocate(4).putInt(text.size).array())
                output.write(chunkType); output.write(text)
                output.write(ByteBuffer.allocate(4).putInt(crc).array()); inserted = true
            }
            // The end chunk is still copied after the new one; trailing bytes fewer than twelve
            // are dropped.
            output.write(bytes, position, 12 + length)
            position += 12 + length
        }
        // Fails if no end chunk was found.
        require(inserted); return output.toByteArray()
    }
}
