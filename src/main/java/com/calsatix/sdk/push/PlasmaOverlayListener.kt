/*
 * A callback that receives a parsed overlay payload along with a Context to show it in.
 */
package com.calsatix.sdk.push

import android.content.Context

/** Set on PlasmaInstance.overlayListener to show overlay pushes when the app can't draw overlays. */
interface PlasmaOverlayListener {
    fun onOverlayNotification(context: Context, data: PlasmaOverlayData)
}
