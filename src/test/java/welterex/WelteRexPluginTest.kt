/*
 * Tests WelteRexPlugin over the tt_common channel through FlutterHost. Each test gets a new host
 * and plug-in, since JUnit makes a new instance per test method. It checks the platform version
 * and default font replies, that unknown methods come back not implemented, and that updateIcon
 * sets component enabled states in the package manager.
 */
package welterex

import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testhost.FlutterHost

@RunWith(RobolectricTestRunner::class)
class WelteRexPluginTest {

    /**
     * Attaching registers the plug-in's handler on the host's messenger; before that, every call
     * comes back not implemented.
     */
    private val host = FlutterHost().also { WelteRexPlugin().onAttachedToEngine(it.binding) }

    private fun call(method: String, arguments: Any? = null) = host.call("tt_common", method, arguments)

    @Test
    fun platformVersionDefaultFontAndUnknownMethods() {
        assertEquals("Android ${Build.VERSION.RELEASE}", call("getPlatformVersion"))
        assertEquals("sans-serif", call("getDefaultFont"))
        assertEquals(FlutterHost.NOT_IMPLEMENTED, call("whatever"))
    }

    @Test
    fun updateIconEnablesTheChosenAliasAndDisablesTheListedOnes() {
        val app = RuntimeEnvironment.getApplication()
        // A component's name is the package name, a dot and the alias, so IconRed becomes the
        // package name followed by ".IconRed".
        fun state(alias: String) = app.packageManager.getComponentEnabledSetting(ComponentName(app, "${app.packageName}.$alias"))

        assertEquals(true, call("updateIcon", hashMapOf("enableIcon" to "IconRed", "icons" to listOf("IconBlue", "IconGreen"))))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("IconRed"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("IconBlue"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("IconGreen"))

        // A list where a map is expected yields false, and IconBlue stays disabled from the call
        // before.
        assertEquals(false, call("updateIcon", listOf("IconBlue")))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("IconBlue"))
    }
}
