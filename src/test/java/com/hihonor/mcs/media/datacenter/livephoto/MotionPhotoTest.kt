/*
 * Builds motion photos with JpegLiveCreator or MotionPhotoUtils.encode and reads them back with
 * XmpParser and MotionPhotoUtils. The checks cover the XMP fields, cover and video extraction, and
 * the Multi-Picture index after extraction. OneVideoRetriever and the descriptor transform send
 * every MediaMetadataRetriever open to one data source whose metadata the init block sets. The
 * library therefore sees a 2000 ms, 60-frame video/mp4 whatever bytes it opens.
 */
package com.hihonor.mcs.media.datacenter.livephoto

import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [MotionPhotoTest.OneVideoRetriever::class])
class MotionPhotoTest {

    /** The host's part: every path or descriptor the library opens is the sample video. */
    @Implements(MediaMetadataRetriever::class)
    class OneVideoRetriever : ShadowMediaMetadataRetriever() {
        /**
         * Path opens are sent to the one VIDEO data source.
         */
        @Implementation
        override fun setDataSource(path: String) = setDataSource(VIDEO)
    }

    private val dir = RuntimeEnvironment.getApplication().cacheDir

    init {
        // Descriptor opens map to the same key, so both kinds of open see 2000 ms, 60 frames and
        // video/mp4.
        DataSource.setFileDescriptorTransform { _, _ -> "sample video" }
        ShadowMediaMetadataRetriever.addMetadata(VIDEO, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
        ShadowMediaMetadataRetriever.addMetadata(VIDEO, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, "60")
        ShadowMediaMetadataRetriever.addMetadata(VIDEO, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4")
    }

    /**
     * Writes the cover with start 200 ms, duration 1500 ms and presentation time 500 ms, then
     * appends the video, then releases. Every test builds its file in this order.
     */
    private fun created(): File = File(dir, "motion.jpg").also {
        val creator = JpegLiveCreator(Samples.cover.inputStream(), Samples.video.inputStream(), it)
        assertTrue(creator.writeJpegData(200, 1500, 500, "video/mp4"))
        assertTrue(creator.writeVideoData())
        creator.release()
    }

    @Test
    fun theCreatorsXmpIsReadBack() {
        val info = created().inputStream().use { XmpParser.getXmpInfo(it) }!!

        assertEquals(1, info.motionPhoto)
        // Milliseconds become microseconds: 500 → 500,000 and start 200 → 200,000. The end is
        // start plus duration, 1700 → 1,700,000.
        assertEquals(500_000, info.motionPhotoPresentationTimestampUs)
        assertEquals(200_000, info.videoStartUs)
        assertEquals(1_700_000, info.videoEndUs)
        assertEquals(Samples.video.size, info.motionPhotoVideoLength)
        // The directory lists the primary image first, then the video.
        assertEquals(listOf("Primary", "MotionPhoto"), info.itemList.map { it.semantic })
    }

    @Test
    fun extractImageGivesAPlainJpegAndExtractVideoTheVideo() {
        val live = created()
        assertTrue(MotionPhotoUtils.isLivePhoto(live.path))

        val cover = File(dir, "cover.jpg").also { assertTrue(MotionPhotoUtils.extractImage(live.path, it)) }
        assertFalse(MotionPhotoUtils.isLivePhoto(cover.path))
        // The cover is strictly smaller than the file minus its video, so extraction drops more
        // than just the trailing video.
        assertTrue(cover.length() < live.length() - Samples.video.size)
        // The cover still ends with the JPEG end-of-image marker.
        assertEquals(listOf(0xFF, 0xD9), cover.readBytes().takeLast(2).map { it.toInt() and 0xFF })
        // It decodes as an image 64 pixels wide, the sample cover's width.
        assertEquals(64, cover.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }.width)
        assertArrayEquals(cover.readBytes(), MotionPhotoUtils.extractImageStream(live.path).readBytes())

        val video = File(dir, "video.mp4").also { assertTrue(MotionPhotoUtils.extractVideo(live.path, it)) }
        assertArrayEquals(Samples.video, video.readBytes())
        assertArrayEquals(Samples.video, MotionPhotoUtils.extractVideoStream(live.path).readBytes())
    }

    /** The sample cover with a Multi-Picture index (cover + one 100-byte image at offset 5000), then XMP. */
    private fun coverWithMultiPictureIndex(): ByteArray {
        // Builds the 62-byte APP2 payload. It holds the MPF tag, then a little-endian TIFF header
        // whose IFD at offset 8 has one MP Entry tag (0xB002, type 7, 32 bytes at offset 26). Two
        // 16-byte entries follow, each with attribute, size, offset and dependents; the second
        // gives 100 bytes at 5000. All offsets count from the TIFF header.
        val mpf = ByteBuffer.allocate(62).order(ByteOrder.LITTLE_ENDIAN)
            .put("MPF\u0000".toByteArray()).put("II".toByteArray()).putShort(0x2A).putInt(8)
            .putShort(1).putShort(0xB002.toShort()).putShort(7).putInt(32).putInt(26).putInt(0)
            .putInt(0x030000).putInt(0).putInt(0).putInt(0)
            .putInt(0).putInt(100).putInt(5000).putInt(0)
        // An XMP APP1 payload with the standard namespace header and an empty xmpmeta, placed
        // after the index.
        val xmp = "http://ns.adobe.com/xap/1.0/\u0000<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"/>".toByteArray()
        // The length field counts its own two bytes plus the payload but not the marker, as in
        // JpegSection.writeTo.
        fun segment(marker: Int, data: ByteArray) =
            byteArrayOf(0xFF.toByte(), marker.toByte(), ((data.size + 2) shr 8).toByte(), (data.size + 2).toByte()) + data
        // SOI, then the two new segments, then the rest of the cover after its own SOI.
        return Samples.cover.copyOf(2) + segment(0xE2, mpf.array()) + segment(0xE1, xmp) +
            Samples.cover.copyOfRange(2, Samples.cover.size)
    }

    @Test
    fun extractImageKeepsTheMultiPictureIndexTrue() {
        val live = File(dir, "mpf.jpg")
        JpegLiveCreator(coverWithMultiPictureIndex().inputStream(), Samples.video.inputStream(), live).apply {
            assertTrue(writeJpegData(0, 1000, 0, "video/mp4"))
            assertTrue(writeVideoData())
            release()
        }
        val cover = File(dir, "mpf-cover.jpg").also { assertTrue(MotionPhotoUtils.extractImage(live.path, it)) }

        // The TIFF header starts at byte 10: 2 bytes for SOI, 4 for the APP2 marker and length,
        // and 4 for the MPF tag. Relative to it, 30 is the first entry's size (26 + 4) and 50 is
        // the second entry's offset (26 + 16 + 8).
        fun index(bytes: ByteArray) = ByteBuffer.wrap(bytes, 10, 62).slice().order(ByteOrder.LITTLE_ENDIAN)
        // The APP2 segment ends at byte 68 (2 + 4 + 62), so bytes 70 and 71 hold the APP1 length,
        // big-endian.
        fun xmpSize(bytes: ByteArray) = (bytes[70].toInt() and 0xFF shl 8) or (bytes[71].toInt() and 0xFF)
        val before = live.readBytes()
        val after = cover.readBytes()
        // The primary image's size is rewritten to the length of the whole extracted file.
        assertEquals(after.size, index(after).getInt(30))
        // The second image's offset moves by exactly the change in XMP length, because the XMP
        // segment sits between the index header and the data after it.
        assertEquals(index(before).getInt(50) + xmpSize(after) - xmpSize(before), index(after).getInt(50))
    }

    @Test
    fun encodeThenDecodeGivesBackStartDurationAndFrameIndex() {
        val live = File(dir, "encoded.jpg")
        // MotionPhotoUtils.encode takes the same LivePhoto input, this time with frame 15.
        assertTrue(MotionPhotoUtils.encode(live, Samples.livePhoto(200, 1500, 15)))

        val decoded = MotionPhotoUtils.decode(live.path)
        assertEquals(200, decoded.start)
        assertEquals(1500, decoded.duration)
        assertEquals(15, decoded.frameIndex)
        // The video is the file's tail: its offset is the file length minus the sample video's
        // size.
        assertEquals(live.length() - Samples.video.size, decoded.videoOffset)
    }

    companion object {
        /**
         * Built from the same string the descriptor transform returns, so both kinds of open reach
         * the metadata.
         */
        private val VIDEO = DataSource.toDataSource("sample video")
    }
}
