package io.dortanor.app.push

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import io.dortanor.app.MainActivity
import io.dortanor.app.R
import io.dortanor.app.net.RealtimeClient
import io.dortanor.app.privacy.PrivateChatsPreference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Локальное уведомление о новом сообщении, построенное на событиях [RealtimeClient].
 */
object Notifications {

    private const val NOTIF_ID_GENERIC = 1000

    // Per-version id: the OS notification channel is recreated only when the tone changes.
    private const val CHANNEL_ID_BASE = "dortanor_messages_v2"

    /** Current audible identity. Bump via NotificationSoundPreference.setSound/clearToDefault. */
    fun currentChannelId(): String =
        "${CHANNEL_ID_BASE}_${NotificationSoundPreference.message.value.version}"

    /* Long-lived scope owned by the bridge; lives for the whole process. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Makes the flag visible across threads. startBridge uses it to launch the collector once per
     * process.
     */
    @Volatile private var started = false

    /**
     * Создаёт NotificationChannel текущей версии и удаляет прошлые — `dortanor_messages_v2` и
     * устаревшие `dortanor_messages_v2_<old>` — чтобы не накапливать осиротевшие каналы при смене
     * звука. Канал без звука приходит из [NotificationSoundPreference] как null.
     */
    fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val currentId = currentChannelId()
        /* Delete legacy and stale audible channels; an existing channel's sound can't be changed. */
        for (ch in nm.notificationChannels) {
            val id = ch.id
            val isLegacy = id == CHANNEL_ID_BASE
            // This matches every versioned id, including the current one. The id != currentId test
            // keeps that one. With version 2, "_0" and "_1" are deleted and "_2" is kept.
            val isVersioned = id.startsWith("${CHANNEL_ID_BASE}_")
            if (id != currentId && (isLegacy || isVersioned)) {
                // A failed delete is ignored, so the loop continues and the current channel is
                // still created.
                runCatching { nm.deleteNotificationChannel(id) }
            }
        }
        // An existing channel keeps its sound and settings, because only a new id can carry a new
        // sound.
        if (nm.getNotificationChannel(currentId) != null) return
        val channel = NotificationChannel(
            currentId,
            ctx.getString(R.string.notif_channel_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = ctx.getString(R.string.notif_channel_description)
            enableVibration(true)
            // The sound is read from the in-memory flow. Before NotificationSoundPreference.init
            // runs, this is Default with version 0.
            val soundUri = NotificationSoundPreference.effectiveUri(
                ctx,
                NotificationSoundPreference.Channel.Message,
            )
            if (soundUri == null) {
                // A null sound makes the channel itself silent.
                setSound(null, null)
            } else {
                setSound(
                    soundUri,
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
            }
        }
        nm.createNotificationChannel(channel)
    }

    /**
     * Подписаться на события реал-тайма и показывать уведомление, когда приходит обновление
     * входящих. Повторный вызов ничего не делает, так что подписка не дублируется.
     */
    fun startBridge(ctx: Context) {
        if (started) return
        started = true
        ensureChannel(ctx)
        // The application context is captured in the process-wide collector, so no Activity is
        // held beyond its lifetime.
        val app = ctx.applicationContext
        scope.launch {
            RealtimeClient.events.collect { ev ->
                if (ev is RealtimeClient.Event.InboxUpdated) {
                    // The wire cause is mapped to a kind. surfaceMessage treats a null kind as
                    // Message.
                    surfaceMessage(app, ev.conversationId, NotifyKind.fromWire(ev.cause))
                }
            }
        }
    }

    /**
     * Показать уведомление о сообщении, если его класс включён в [NotificationsPreference].
     */
    fun surfaceMessage(ctx: Context, conversationId: String?, kind: NotifyKind?) {
        /* Class gate first: a disabled class is not surfaced at all. A null kind is treated as
           Message. */
        val k = kind ?: NotifyKind.Message
        if (!NotificationsPreference.isEnabled(k)) return
        // The channel is re-ensured on every post, so a sound change made after startBridge is
        // applied before posting under currentChannelId().
        ensureChannel(ctx)
        showNewMessage(ctx, conversationId)
    }

    private fun showNewMessage(ctx: Context, conversationId: String?) {
        // Below API 33 there is no runtime permission, so posting always proceeds.
        if (!hasPostPermission(ctx)) return

        /* Stay silent for a private chat while private chats are hidden, and never notify for the
           chat the user is currently reading. */
        if (conversationId != null &&
            PrivateChatsPreference.isPrivate(conversationId) &&
            PrivateChatsPreference.effectivePrivateHidden.value
        ) {
            return
        }
        if (conversationId != null && conversationId == UnreadTracker.currentlyOpen()) {
            return
        }

        val intent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            conversationId?.let { putExtra("conversation_id", it) }
        }
        // The request code comes from the conversation hash, so each chat gets its own
        // PendingIntent. A null conversation uses 0. FLAG_UPDATE_CURRENT refreshes the extras of a
        // matching intent.
        val pi = PendingIntent.getActivity(
            ctx,
            conversationId?.hashCode() ?: 0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The channel id must equal the one ensureChannel just created. It is read again here
        // after that call.
        val notif = NotificationCompat.Builder(ctx, currentChannelId())
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(ctx.getString(R.string.notif_new_message_title))
            .setContentText(ctx.getString(R.string.notif_new_message_body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
            .setOnlyAlertOnce(true)
            .setContentIntent(pi)
            .build()

        /* Per-conversation id: new message in THIS conversation replaces the previous notification
           (one notification per chat), other chats' ids are untouched. */
        val id = conversationId?.hashCode() ?: NOTIF_ID_GENERIC
        NotificationManagerCompat.from(ctx).notify(id, notif)
    }

    private fun hasPostPermission(ctx: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ActivityCompat.checkSelfPermission(
            ctx, Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }
}
