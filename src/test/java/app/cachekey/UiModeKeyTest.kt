/*
 * Checks that UiModeKey follows the night-mode qualifier. Two keys made under "night" are equal,
 * hash alike and write the same disk-cache bytes, while a key made under "notnight" differs in
 * both equality and digest.
 */
package app.cachekey

import com.bumptech.glide.load.Key
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class UiModeKeyTest {

    /**
     * Sets the qualifier before calling create, so each key is built under that configuration.
     * Returns the key together with the SHA-256 of whatever updateDiskCacheKey feeds the digest.
     */
    private fun keyIn(qualifiers: String): Pair<Key, ByteArray> {
        RuntimeEnvironment.setQualifiers(qualifiers)
        val key = UiModeKey.create(RuntimeEnvironment.getApplication())
        val digest = MessageDigest.getInstance("SHA-256")
        key.updateDiskCacheKey(digest)
        return key to digest.digest()
    }

    @Test
    fun keysOfOneNightModeAreEqualAndDayDiffersFromNight() {
        val (night, nightDigest) = keyIn("night")
        val (nightAgain, nightAgainDigest) = keyIn("night")
        assertEquals(night, nightAgain)
        assertEquals(night.hashCode(), nightAgain.hashCode())
        assertArrayEquals(nightDigest, nightAgainDigest)

        val (day, dayDigest) = keyIn("notnight")
        assertFalse(day == night)
        assertFalse(dayDigest.contentEquals(nightDigest))
    }
}
