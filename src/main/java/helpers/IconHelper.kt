/*
 * Turns one of the app's own components on or off through the package manager, naming it by
 * appending the given icon suffix to the app's package name; for example, package a.b with icon
 * Dark gives a.b.Dark. DONT_KILL_APP asks the system not to stop the running app for the change.
 */
package helpers

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

object IconHelper {
    fun updateAlias(context: Context, icon: String, enable: Boolean) {
        val packageName = context.applicationContext.packageName
        val enableValue = if (enable) {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        } else {
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        }

        Log.d(TAG, "updateAlias: packageName = $packageName icon = $icon enable = $enable")

        context.packageManager.setComponentEnabledSetting(
            ComponentName(context, "$packageName.$icon"),
            enableValue,
            PackageManager.DONT_KILL_APP
        )
    }

    private const val TAG = "IconHelper"
}
