/*
 * Round-trips a sample cover and video through LivePhotoUtils. encode writes them, with start,
 * duration and frame index, into one file. decode reads those values back along with where the
 * video sits. Every extraction form, whether by path, by context and path or by Uri, and whether
 * to a file or as a stream, must give back exactly the sample bytes.
 */
package com.hihonor.mcs.media.datacenter.livephoto

import android.net.Uri
import android.os.Build
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LivePhotoUtilsTest {

    private val context = RuntimeEnvironment.getApplication()
    private val dir = context.cacheDir

    /**
     * Encodes the sample with start 200 ms, duration 1500 ms and frame 12 into live.jpg, failing
     * the test if encode returns false.
     */
    private fun encoded(): File = File(dir, "live.jpg").also {
        assertTrue(LivePhotoUtils.encode(context, it, Samples.livePhoto(200, 1500, 12)))
    }

    @Test
    fun encodeThenDecodeGivesBackWhatWasGiven() {
        val live = encoded()

        assertTrue(LivePhotoUtils.isLivePhoto(context, live.path))
        val decoded = LivePhotoUtils.decode(context, live.path)!!
        assertEquals(200, decoded.start)
        assertEquals(1500, decoded.duration)
        assertEquals(12, decoded.frameIndex)
        // The video begins at the byte where the cover's length ends, and it runs for exactly the
        // sample video's length.
        assertEquals(Samples.cover.size.toLong(), decoded.videoOffset)
        assertEquals(Samples.video.size.toLong(), decoded.videoLength)
        // The Uri overload reads the same fields.
        assertEquals(12, LivePhotoUtils.decode(context, Uri.fromFile(live))!!.frameIndex)
    }

    @Test
    fun aPlainJpegIsNoLivePhotoAndAZeroDurationIsNotEncoded() {
        val plain = Samples.file(dir, "plain.jpg", Samples.cover)
        assertFalse(LivePhotoUtils.isLivePhoto(context, plain.path))
        // A plain JPEG is rejected by both the path check and the Uri check.
        assertFalse(LivePhotoUtils.isLivePhoto(context, Uri.fromFile(plain)))

        // A zero duration makes encode return false.
        assertFalse(LivePhotoUtils.encode(context, File(dir, "none.jpg"), Samples.livePhoto(0, 0, 3)))
    }

    @Test
    fun theCoverIsExtractedInEveryForm() {
        val live = encoded()
        val uri = Uri.fromFile(live)

        val byPath = File(dir, "a.jpg").also { assertTrue(LivePhotoUtils.extractImage(live.path, it)) }
        val byContext = File(dir, "b.jpg").also { assertTrue(LivePhotoUtils.extractImage(context, live.path, it)) }
        val byUri = File(dir, "c.jpg").also { assertTrue(LivePhotoUtils.extractImage(context, uri, it)) }
        for (bytes in listOf(byPath.readBytes(), byContext.readBytes(), byUri.readBytes(),
                LivePhotoUtils.extractImageStream(live.path)!!.readBytes(),
                LivePhotoUtils.extractImageStream(context, live.path)!!.readBytes(),
                LivePhotoUtils.extractImageStream(context, uri)!!.readBytes())) {
            // All six results equal the original cover byte for byte.
            assertArrayEquals(Samples.cover, bytes)
        }
    }

    @Test
    fun theVideoIsExtractedInEveryForm() {
        val live = encoded()
        val uri = Uri.fromFile(live)

        val byPath = File(dir, "a.mp4").also { assertTrue(LivePhotoUtils.extractVideo(live.path, it)) }
        val byContext = File(dir, "b.mp4").also { assertTrue(LivePhotoUtils.extractVideo(context, live.path, it)) }
        val byUri = File(dir, "c.mp4").also { assertTrue(LivePhotoUtils.extractVideo(context, uri, it)) }
        for (bytes in listOf(byPath.readBytes(), byContext.readBytes(), byUri.readBytes(),
                LivePhotoUtils.extractVideoStream(live.path)!!.readBytes(),
                LivePhotoUtils.extractVideoStream(context, live.path)!!.readBytes(),
                LivePhotoUtils.extractVideoStream(context, uri)!!.readBytes())) {
            // All six results equal the original video byte for byte.
            assertArrayEquals(Samples.video, bytes)
        }
    }

    @Test
    fun livePhotoPlayNeedsSdk34AndAnHonorDevice() {
        val sdk = Build.VERSION.SDK_INT
        try {
            // The manufacturer check is case-sensitive: this spelling passes, and the lowercase
            // one at the end fails.
            ShadowBuild.setManufacturer("HONOR")
            // Passing here means the runner's default SDK is at least 34.
            assertTrue(LivePhotoUtils.isSupportLivePhotoPlay())
            // SDK 33 fails and 34 passes, so 34 is the lowest supported level.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 33)
            assertFalse(LivePhotoUtils.isSupportLivePhotoPlay())
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 34)
            assertTrue(LivePhotoUtils.isSupportLivePhotoPlay())
            ShadowBuild.setManufacturer("honor")
            assertFalse(LivePhotoUtils.isSupportLivePhotoPlay())
        } finally {
            // SDK_INT is a static field, so it is restored for the tests that follow.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
