package io.dortanor.app.call

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.os.IBinder
import androidx.core.app.NotificationCompat
import io.dortanor.app.MainActivity
import io.dortanor.app.R
import io.dortanor.app.push.NotificationSoundPreference

/**
 * Foreground service for the current call: a ringing notification with accept / decline for an
 * incoming call, an ongoing one with hang-up otherwise. Its notification is the call's UI.
 */
class CallService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_ACCEPT -> CallRepository.accept()
            ACTION_DECLINE -> CallRepository.decline()
            ACTION_HANG_UP -> CallRepository.hangUp()
        }
        val s = CallRepository.state.value
        if (!s.active) {
            stopSelf()
            return START_NOT_STICKY
        }
        ensureChannels(this)
        startForeground(NOTIF_ID, notification(s))
        CallRepository.onUiReady()
        return START_NOT_STICKY
    }

    private fun notification(s: CallRepository.State) =
        NotificationCompat.Builder(this, if (s.status == CallRepository.Status.INCOMING) ringingChannelId() else CHANNEL_ONGOING)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(if (s.media == CallMedia.VIDEO) R.string.chat_video_call else R.string.chat_voice_call))
            .setContentText(s.peerName)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(this, 0,
                Intent(this, MainActivity::class.java).putExtra("conversation_id", s.conversationId)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .apply {
                if (s.status == CallRepository.Status.INCOMING) {
                    addAction(0, getString(R.string.call_accept), action(ACTION_ACCEPT))
                    addAction(0, getString(R.string.call_decline), action(ACTION_DECLINE))
                } else {
                    addAction(0, getString(R.string.call_hang_up), action(ACTION_HANG_UP))
                }
            }
            .build()

    private fun action(a: String) = PendingIntent.getService(this, a.hashCode(),
        Intent(this, CallService::class.java).setAction(a), PendingIntent.FLAG_IMMUTABLE)

    companion object {
        const val ACTION_ACCEPT = "io.dortanor.app.call.ACCEPT"
        const val ACTION_DECLINE = "io.dortanor.app.call.DECLINE"
        const val ACTION_HANG_UP = "io.dortanor.app.call.HANG_UP"
        const val NOTIF_ID = 2000
        private const val CHANNEL_RINGING_BASE = "dortanor_calls_ringing"
        private const val CHANNEL_ONGOING = "dortanor_calls_ongoing"

        /** Versioned like the message channel: a new ringtone needs a new channel id. */
        fun ringingChannelId(): String = "${CHANNEL_RINGING_BASE}_${NotificationSoundPreference.call.value.version}"

        /** The ringing channel with the chosen call sound (stale versions deleted) and the silent ongoing one. */
        fun ensureChannels(ctx: Context) {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val current = ringingChannelId()
            nm.notificationChannels.filter { it.id.startsWith(CHANNEL_RINGING_BASE) && it.id != current }
                .forEach { runCatching { nm.deleteNotificationChannel(it.id) } }
            if (nm.getNotificationChannel(current) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(current, ctx.getString(R.string.notif_sound_call_title), NotificationManager.IMPORTANCE_HIGH).apply {
                        setSound(
                            NotificationSoundPreference.effectiveUri(ctx, NotificationSoundPreference.Channel.Call),
                            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build(),
                        )
                    },
                )
            }
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ONGOING, ctx.getString(R.string.chat_voice_call), NotificationManager.IMPORTANCE_LOW),
            )
        }

        fun start(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, CallService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, CallService::class.java))
        }
    }
}
