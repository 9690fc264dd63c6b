package me.tatarka.android.apngrs.coil

import coil.ImageLoader
import coil.decode.DecodeResult
import coil.decode.Decoder
import coil.decode.ImageSource
import coil.fetch.SourceResult
import coil.request.Options
import coil.size.Dimension
import coil.size.Size
import me.tatarka.android.apngrs.ApngDecoder
import okio.BufferedSource

class ApngDecoderDecoder(
    private val source: ImageSource,
    private val options: Options,
) : Decoder {
    override suspend fun decode(): DecodeResult {
        // Reads the whole stream into a byte array and closes the source before decoding.
        val apngSource = source.use { source ->
            ApngDecoder.createSource(source.source().readByteArray())
        }
        val drawable = ApngDecoder.decodeDrawable(apngSource) { decoder, info, _ ->
            if (options.size != Size.ORIGINAL) {
                val (widthDimen, heightDimen) = options.size
                if (widthDimen is Dimension.Pixels && heightDimen is Dimension.Pixels) {
                    // With inexact sizing allowed, the target is applied only to scale down:
                    // 200x200 requested for a 400x100 image is applied because 200 < 400.
                    if (!options.allowInexactSize || (widthDimen.px < info.size.width || heightDimen.px < info.size.height)) {
                        decoder.setTargetSize(widthDimen.px, heightDimen.px)
                    }
                } else if (widthDimen is Dimension.Pixels) {
                    if (!options.allowInexactSize || widthDimen.px < info.size.width) {
                        // The height follows the width to keep the aspect ratio, with integer
                        // division: width 100 on a 400x200 image gives 200*100/400 = 50.
                        decoder.setTargetSize(
                            widthDimen.px,
                            info.size.height * widthDimen.px / info.size.width,
                        )
                    }
                } else if (heightDimen is Dimension.Pixels) {
                    if (!options.allowInexactSize || heightDimen.px < info.size.height) {
                        // The same scaling from the height: height 50 on a 400x200 image gives a
                        // width of 400*50/200 = 100.
                        decoder.setTargetSize(
                            info.size.width * heightDimen.px / info.size.height,
                            heightDimen.px,
                        )
                    }
                }
            }
        }

        // The result is marked as not sampled.
        return DecodeResult(drawable, false)
    }

    class Factory : Decoder.Factory {
        override fun create(
            result: SourceResult,
            options: Options,
            imageLoader: ImageLoader,
        ): Decoder? {
            // With no MIME type, the bytes are still checked.
            if (result.mimeType != null && result.mimeType != "image/png") {
                return null
            }
            return if (result.source.source().isApng()) {
                ApngDecoderDecoder(result.source, options)
            } else {
                null
            }
        }
    }
}

private fun BufferedSource.isApng(): Boolean {
    // Reading from a peek leaves the source's bytes unconsumed, so the decoder still starts at
    // byte zero.
    val peek = peek()
    if (!peek.request(8) || peek.readLong() != 0x89504E470D0A1A0AuL.toLong()) return false
    // Walks PNG chunks (length, type, data, CRC): acTL before the first IDAT means animated, and
    // IDAT first means static.
    while (true) {
        val length = peek.readInt()
        when (peek.readUtf8(4)) {
            "acTL" -> return true
            "IDAT" -> return false
        }
        // Skips the data and the 4-byte CRC to reach the next chunk header.
        peek.skip(length + 4L)
    }
}
