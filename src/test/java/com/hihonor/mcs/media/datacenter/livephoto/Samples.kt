/*
 * Builds the live photo test inputs. The cover JPEG is encoded once, the 5000-byte video starts
 * with a box-style header, and livePhoto joins both into a LivePhoto that streams them. file
 * writes bytes under a directory and returns the File.
 */
package com.hihonor.mcs.media.datacenter.livephoto

import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer

/** A cover JPEG (needs Robolectric's native graphics) and a short MP4-like video. */
object Samples {
    /**
     * The bitmap is encoded at quality 90 on the first read, and every later read returns the same
     * array.
     */
    val cover: ByteArray by lazy {
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
            .compress(Bitmap.CompressFormat.JPEG, 90, out)
        out.toByteArray()
    }

    /**
     * Bytes are index times 7 cut to a byte, so index 40 holds 280 - 256 = 24. The big-endian int
     * 24 and the twelve ASCII characters then overwrite bytes 0 to 15.
     */
    val video: ByteArray = ByteArray(5000) { (it * 7).toByte() }.also {
        ByteBuffer.wrap(it).putInt(24).put("ftypisommp42".toByteArray())
    }

    /**
     * Each call opens fresh streams over the shared arrays, so every LivePhoto reads from byte 0.
     */
    fun livePhoto(start: Long, duration: Long, frameIndex: Int) = LivePhoto().apply {
        photo = cover.inputStream()
        video = this@Samples.video.inputStream()
        this.start = start
        this.duration = duration
        this.frameIndex = frameIndex
    }

    fun file(dir: File, name: String, bytes: ByteArray) = File(dir, name).apply { writeBytes(bytes) }
}
