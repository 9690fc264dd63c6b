/*
 * Checks under Robolectric that the Coil decoder factory turns an animated PNG into an
 * AnimationDrawable and declines a still PNG.
 */
package me.tatarka.android.apngrs.coil

import android.graphics.drawable.AnimationDrawable
import coil.ImageLoader
import coil.decode.*
import coil.fetch.SourceResult
import coil.request.Options
import coil.size.Size
import kotlinx.coroutines.runBlocking
import okio.Buffer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class ApngDecoderDecoderTest {
    private val context = RuntimeEnvironment.getApplication()

    // Serves a test resource as disk-sourced image/png data; create returns null when the factory
    // declines it.
    private fun create(file: String) = ApngDecoderDecoder.Factory().create(
        SourceResult(ImageSource(Buffer().write(javaClass.getResource(file)!!.readBytes()), context), "image/png", DataSource.DISK),
        Options(context, size = Size(16, 8)),
        ImageLoader(context),
    )

    @Test
    fun decodesApngAndDeclinesStillPng() {
        val drawable = runBlocking { create("/anim.png")!!.decode() }!!.drawable as AnimationDrawable
        assertEquals(listOf(100, 200, 50), List(drawable.numberOfFrames) { drawable.getDuration(it) })
        // The expected intrinsic size matches the Size(16, 8) passed in Options.
        assertEquals(16 to 8, drawable.intrinsicWidth to drawable.intrinsicHeight)
        // A null here means the factory gives no decoder for the still image.
        assertNull(create("/still.png"))
    }
}
