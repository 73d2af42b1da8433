// Stand-in for androidx core-ktx's Int.toDrawable(): a framework ColorDrawable of the colour.
package androidx.core.graphics.drawable

import android.graphics.drawable.ColorDrawable

fun Int.toDrawable(): ColorDrawable = ColorDrawable(this)
