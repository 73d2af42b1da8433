// Stand-in for androidx activity's enableEdgeToEdge: the activity draws behind transparent system bars,
// through the framework's window APIs.
package androidx.activity

import android.app.Activity
import android.graphics.Color

@Suppress("DEPRECATION")
fun Activity.enableEdgeToEdge() {
    // Unlike androidx, icon appearance stays unset.
    window.setDecorFitsSystemWindows(false)
    window.statusBarColor = Color.TRANSPARENT
    window.navigationBarColor = Color.TRANSPARENT
}
