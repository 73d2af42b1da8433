// The app started here, with Robolectric as the Android host (not a test): MainApplication is created from
// the manifest and MainActivity launched with the launcher intent, or with -Dapp.action, -Dapp.data and
// -Dapp.extras (k=v,k=v); with -Dapp.running=true that intent reaches the running activity instead;
// -Dapp.deferredLink is the attribution SDK's deferred app link.
// Prints what the app handed to JS and what it posted.
package host

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ShortcutManager
import android.net.Uri
import android.os.Looper
import com.dormelor.taldenix.MainActivity
import com.facebook.applinks.AppLinkData
import com.facebook.react.ReactApplication
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val given = System.getProperty("app.action")?.let { action ->
            Intent(action).setClass(app, MainActivity::class.java).apply {
                System.getProperty("app.data")?.let { data = Uri.parse(it) }
                System.getProperty("app.extras")?.split(",")?.filter { "=" in it }
                    ?.forEach { putExtra(it.substringBefore("="), it.substringAfter("=")) }
            }
        }
        System.getProperty("app.deferredLink")?.let { AppLinkData.setDeferredAppLink(Uri.parse(it)) }
        val running = System.getProperty("app.running") == "true"
        val activity = Robolectric.buildActivity(MainActivity::class.java, if (running) launcher else given ?: launcher).setup()
        if (running && given != null) activity.newIntent(given)
        val channels = app.getSystemService(NotificationManager::class.java)!!
        val deadline = System.currentTimeMillis() + 5_000
        while (!app.getSharedPreferences("notification_channels", 0).contains("created_for_install") && System.currentTimeMillis() < deadline) Thread.sleep(10)
        Thread.getAllStackTraces().keys.filter { it.name == "AppLinkData" }.forEach { it.join() }
        shadowOf(Looper.getMainLooper()).idle()
        val js = (app as ReactApplication).reactHost.currentReactContext!!
        println("launch props: ${js.launchOptions}")
        println("device events: ${js.getJSModule(RCTDeviceEventEmitter::class.java).events}")
        println("notification channels: ${channels.notificationChannels.map { it.id }}")
        println("shortcuts: ${app.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts.map { it.id }}")
        println("stored (godel): ${app.getSharedPreferences("godel", 0).all}")
    }
}
