/*
 * Registers notification channels with the system, naming each channel by its id.
 */
package notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object NotificationChannelHelper {
    /** One channel per id, named by it, high importance; NOSOUND_NOTIFICATION plays no sound. */
    fun createChannel(context: Context, channelId: String) {
        val channel = NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH)
        // Clearing the sound only takes effect when the channel is first created, because the
        // system keeps an existing channel's sound.
        if (channelId == "NOSOUND_NOTIFICATION") channel.setSound(null, null)
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }
}
