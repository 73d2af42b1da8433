package com.calsatix.sdk.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.calsatix.sdk.Plasma

/**
 * Firebase Messaging Service integration for Plasma SDK.
 * To use Plasma for handling notifications, your app's FirebaseMessagingService
 * should extend this class, or implement handling for Plasma notifications.
 */
open class PlasmaFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // The base class runs first; non-Plasma messages are left for subclasses to handle.
        super.onMessageReceived(remoteMessage)

        // Handle Plasma notification
        if (PlasmaNotificationHandler.isFromPlasma(remoteMessage.data)) {
            PlasmaNotificationHandler.handleNotification(applicationContext, remoteMessage.data)
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        // Set the device token with Plasma
        try {
            // Any exception here is dropped so token refresh never crashes the service; the token
            // is then not recorded.
            Plasma.getInstance().setDeviceToken(token)
        } catch (e: Exception) {
            // Ignored
        }
    }
}
