/*
 * Turns an APNG file into an AnimationDrawable by rebuilding each animation frame as its own
 * standalone PNG. decodeDrawable reads the canvas size, lets the listener change the target size
 * through setTargetSize, then passes the bytes to decodeFrames, which groups chunks under each
 * fcTL and paints the decoded frames onto one shared bitmap.
 */
package me.tatarka.android.apngrs

import android.graphics.*
import android.graphics.drawable.*
import android.util.Size
import java.nio.ByteBuffer
import java.util.zip.CRC32
import okio.Buffer

class ApngDecoder private constructor(private var size: Size) {
    class ImageInfo(val size: Size)

    fun setTargetSize(width: Int, height: Int) {
        size = Size(width, height)
    }

    companion object {
        fun createSource(bytes: ByteArray) = bytes

        fun decodeDrawable(source: ByteArray, listener: (ApngDecoder, ImageInfo, ByteArray) -> Unit): AnimationDrawable {
            val file = ByteBuffer.wrap(source)
            // Offsets 16 and 20 hold the IHDR width and height, just past the 8-byte signature and
            // that chunk's length and type.
            val decoder = ApngDecoder(Size(file.getInt(16), file.getInt(20)))
            listener(decoder, ImageInfo(decoder.size), source)
            return decodeFrames(file, decoder.size)
        }
    }
}

private fun decodeFrames(file: ByteBuffer, size: Size): AnimationDrawable {
    val bytes = file.array()
    val frames = mutableListOf<Pair<Int, Buffer>>()
    // The walk starts after the signature; each chunk spans its length plus 12 bytes for length,
    // type and CRC.
    var pos = 8
    while (pos < bytes.size) {
        val length = file.getInt(pos)
        // An fcTL starts a new PNG with a signature and an IHDR made of the frame's width and
        // height plus the file's five trailing IHDR bytes; pos + 12 skips the sequence number.
        when (String(bytes, pos + 4, 4)) {
            "fcTL" -> frames += pos + 12 to Buffer().write(bytes, 0, 8).chunk("IHDR", bytes.copyOfRange(pos + 12, pos + 20) + bytes.copyOfRange(24, 29))
            // Skips the default image.
            "IDAT" -> frames.lastOrNull()?.second?.write(bytes, pos, length + 12)
            "fdAT" -> frames.last().second.chunk("IDAT", bytes.copyOfRange(pos + 12, pos + length + 8))
        }
        pos += length + 12
    }
    val bitmap = Bitmap.createBitmap(file.getInt(16), file.getInt(20), Bitmap.Config.ARGB_8888)
    val drawable = AnimationDrawable()
    for ((fctl, png) in frames) {
        // The file's last 12 bytes, expected to be IEND, close each rebuilt PNG.
        val image = BitmapFactory.decodeStream(png.write(bytes, bytes.size - 12, 12).inputStream())
        // Every frame is drawn at its fcTL offset onto the same bitmap, so it layers over earlier
        // frames.
        Canvas(bitmap).drawBitmap(image, file.getInt(fctl + 8).toFloat(), file.getInt(fctl + 12).toFloat(), null)
        val frame = Bitmap.createScaledBitmap(bitmap, size.width, size.height, true)
        // Delay in ms is the numerator times 1000 over the denominator, with 0 read as 100; 1/10
        // gives 100.
        drawable.addFrame(BitmapDrawable(frame), file.getChar(fctl + 16).code * 1000 / (file.getChar(fctl + 18).code.takeIf { it > 0 } ?: 100))
    }
    return drawable
}

/**
 * Writes a length, the type and data, and a CRC32 over type and data.
 */
private fun Buffer.chunk(type: String, data: ByteArray): Buffer {
    val typeAndData = type.toByteArray() + data
    return writeInt(data.size).write(typeAndData).writeInt(CRC32().apply { update(typeAndData) }.value.toInt())
}
