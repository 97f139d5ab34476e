package io.dortanor.app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import io.dortanor.app.R
import io.dortanor.app.net.RealtimeClient

/**
 * Background sync: a foreground service that keeps the realtime connection (and so the message
 * notifications) going while the app is not on screen.
 */
class MessageSyncService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.fg_channel_name), NotificationManager.IMPORTANCE_MIN)
                .apply { description = getString(R.string.fg_channel_description) },
        )
        startForeground(NOTIF_ID, NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.fg_notif_title))
            .setContentText(getString(R.string.fg_notif_text))
            .setOngoing(true)
            .build())
        RealtimeClient.start()
        Notifications.startBridge(this)
        return START_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "dortanor_sync"
        private const val NOTIF_ID = 3000

        fun start(ctx: Context) {
            // A start from the background is refused on newer systems; the app tries again on its next start.
            runCatching { ctx.startForegroundService(Intent(ctx, MessageSyncService::class.java)) }
                .onFailure { Log.w("MessageSyncService", "start refused: ${it.message}") }
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, MessageSyncService::class.java))
        }
    }
}
