package example

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.hihonor.mcs.media.datacenter.livephoto.LivePhoto
import com.hihonor.mcs.media.datacenter.livephoto.LivePhotoUtils
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer

/**
 * The live-photo library's start: encodes a cover JPEG and a short video into a live photo, checks
 * and decodes it, and extracts the image and the video again.
 * Run: mvn -B test -Dtest=LivePhotoExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LivePhotoExample {

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val dir = context.cacheDir
        val cover = ByteArrayOutputStream().also {
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(30, 120, 200)) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        val video = ByteArray(20_000) { (it % 251).toByte() }.also { ByteBuffer.wrap(it).putInt(24).put("ftypisommp42".toByteArray()) }
        println("cover: ${cover.size} bytes, video: ${video.size} bytes")

        val live = File(dir, "live.jpg")
        val encoded = LivePhotoUtils.encode(context, live, LivePhoto().apply {
            photo = cover.inputStream()
            this.video = video.inputStream()
            start = 300
            duration = 1800
            frameIndex = 24
        })
        println("encode -> $encoded, ${live.length()} bytes")
        println("isLivePhoto -> ${LivePhotoUtils.isLivePhoto(context, live.path)}")

        val decoded = LivePhotoUtils.decode(context, live.path)!!
        println("decode -> start ${decoded.start}, duration ${decoded.duration}, frame index ${decoded.frameIndex}, " +
            "video offset ${decoded.videoOffset}, video length ${decoded.videoLength}")

        val image = File(dir, "image.jpg")
        val movie = File(dir, "video.mp4")
        println("extractImage -> ${LivePhotoUtils.extractImage(context, live.path, image)}, ${image.length()} bytes")
        println("extractVideo -> ${LivePhotoUtils.extractVideo(context, live.path, movie)}, ${movie.length()} bytes")
        println("extractImageStream -> ${LivePhotoUtils.extractImageStream(context, Uri.fromFile(live))!!.readBytes().size} bytes")
        println("extractVideoStream -> ${LivePhotoUtils.extractVideoStream(context, Uri.fromFile(live))!!.readBytes().size} bytes")
    }
}
