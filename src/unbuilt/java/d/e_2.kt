/*
 * Asks for a set of runtime permissions with an Intent using the androidx REQUEST_PERMISSIONS
 * action, and turns the reply into a map from permission name to granted flag. a builds the
 * request through the companion. b gives a ready result when the input is empty or every
 * permission is already granted, and returns null otherwise. c reads the names and grant codes
 * from the returned extras and pairs them.
 */
package d

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

class e_2 : d.a_2<Array<String>, Map<String, Boolean>>() {

    override fun a(context: Context, input: Array<String>): Intent {
        return a_2.a(input)
    }

    // 全部权限已授予时直接给出结果，无需发起请求
    override fun b(context: Context, input: Array<String>): d.a_2.a_3<Map<String, Boolean>>? {
        // Empty input needs no checks and yields an empty map.
        if (input.isEmpty()) {
            return d.a_2.a_3(emptyMap())
        }
        // all stops at the first permission not yet granted.
        val allGranted = input.all { permission ->
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }
        return if (allGranted) {
            d.a_2.a_3(input.associate { it to true })
        } else {
            null
        }
    }

    // 将返回的权限与授权结果一一对应
    override fun c(resultCode: Int, intent: Intent?): Map<String, Boolean> {
        // A cancelled result, a missing Intent or missing extras all give an empty map, not a map
        // of false values.
        if (resultCode != Activity.RESULT_OK) return emptyMap()
        if (intent == null) return emptyMap()
        val permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS")
        val grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")
        if (grantResults == null || permissions == null) return emptyMap()
        val grantState = grantResults.map { result -> result == PackageManager.PERMISSION_GRANTED }
        // zip stops at the shorter list: names [A, B] with codes [PERMISSION_GRANTED,
        // PERMISSION_DENIED] give {A=true, B=false}.
        return permissions.filterNotNull().zip(grantState).toMap()
    }

    companion object a_2 {
        /**
         * The permissions go under the same extra key that c reads back.
         */
        fun a(input: Array<String>): Intent {
            return Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input)
        }
    }
}
