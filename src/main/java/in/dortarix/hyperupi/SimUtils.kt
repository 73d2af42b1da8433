/*
 * Answers two yes/no questions about SIM hardware; both read framework services on each call and
 * keep no state.
 */
package `in`.dortarix.hyperupi

import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager

/**
 * The device's SIM capabilities, from the framework's package manager and telephony service.
 */
object SimUtils {

    fun isSimSupport(context: Context): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
    }

    fun isDualSim(context: Context): Boolean {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // A missing telephony service counts as zero slots, so the answer is false; a device with
        // two slots gives true.
        return (telephonyManager?.phoneCount ?: 0) > 1
    }
}
