/*
 * show() builds and posts a single ongoing notification that opens MainActivity when tapped. The
 * channel is created first on Android O and later, where a notification without a channel is not
 * shown. Calling show again re-creates the channel, which only updates it, and replaces the same
 * entry.
 */
package notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.evvabex.activity.R
import com.evvabex.activity.main.MainActivity

/** The tool notification (setting tool_notify_translate): an ongoing entry that opens the main screen. */
object ToolNotification {
    private const val CHANNEL_ID = "tool_notification"
    private const val NOTIFICATION_ID = 1001

    @JvmStatic
    fun show(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps the entry silent in the shade.
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        }
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; request code 0
        // reuses the same PendingIntent on every call.
        val open = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        // The fixed id 1001 makes repeated calls replace one entry instead of stacking new ones.
        manager.notify(NOTIFICATION_ID, notification)
    }
}
