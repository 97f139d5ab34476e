package io.dortanor.app.push

import android.content.Context
import android.content.SharedPreferences
import android.media.RingtoneManager
import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Per-channel custom notification sounds. The user picks two sounds (messages, calls); the message
 * sound is applied to [Notifications]' channel.
 *
 * @property message sound for a new message.
 * @property call    sound for an incoming call.
 */
object NotificationSoundPreference {

    /**
     * Notification sound channel.
     * @property storageKey key for the chosen URI (or "" = silent).
     * @property versionKey key for the version counter (drives channel recreation on Android 8+).
     */
    enum class Channel(val storageKey: String, val versionKey: String) {
        Message("sound_message", "sound_message_version"),
        Call("sound_call", "sound_call_version"),
    }

    /**
     * Currently saved choice for a channel.
     * @property uri per-app ringtone (`null` = fall back to the system one, unless label says Silent).
     * @property label title shown in Settings ("Default" / "Silent" / ringtone name).
     * @property version bumped on change; used for reactive recreation of the notification channel.
     */
    data class Choice(
        val uri: Uri?,
        val label: String,
        val version: Int,
    )

    /**
     * Separate preferences file from NotificationsPreference, so clearing one does not touch the
     * other.
     */
    private const val FILE = "dortanor_notification_sounds"

    private val _message = MutableStateFlow(Choice(null, "Default", 0))
    val message: StateFlow<Choice> = _message.asStateFlow()

    private val _call = MutableStateFlow(Choice(null, "Default", 0))
    val call: StateFlow<Choice> = _call.asStateFlow()

    /** Загрузить сохранённые звуки обоих каналов. */
    fun init(context: Context) {
        val p = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        _message.value = read(context, p, Channel.Message)
        _call.value = read(context, p, Channel.Call)
    }

    /** Reads a channel's state from SharedPreferences; malformed URI → Default. */
    private fun read(ctx: Context, p: SharedPreferences, ch: Channel): Choice {
        // Three stored states: a missing key means Default, an empty value means Silent, and
        // anything else is a ringtone URI.
        val stored = p.getString(ch.storageKey, null) // null = Default
        // The version persists across restarts, so the channel id stays stable until the next
        // change. It is 0 if the choice was never changed.
        val version = p.getInt(ch.versionKey, 0)
        return when {
            stored == null -> Choice(null, "Default", version)
            stored.isEmpty() -> Choice(null, "Silent", version)
            else -> {
                val uri = runCatching { Uri.parse(stored) }.getOrNull()
                if (uri == null) Choice(null, "Default", version)
                else Choice(uri, ringtoneTitle(ctx, uri), version)
            }
        }
    }

    /**
     * Сохранить выбор канала.
     * @param uri `null` = Silent (channel with no sound).
     */
    fun setSound(context: Context, ch: Channel, uri: Uri?) {
        val app = context.applicationContext
        val p = app.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // The counter increments on every save, even when the same URI is picked again. For
        // example, version 3 becomes 4, and the message channel id ends in _4.
        val version = p.getInt(ch.versionKey, 0) + 1
        // A null URI is written as an empty string, so read() restores it as Silent rather than
        // Default.
        val stored = uri?.toString() ?: ""
        // apply() writes to disk asynchronously, and the flow below is updated without waiting for
        // it.
        p.edit().putString(ch.storageKey, stored).putInt(ch.versionKey, version).apply()
        val label = if (uri == null) "Silent" else ringtoneTitle(app, uri)
        val choice = Choice(uri, label, version)
        when (ch) {
            Channel.Message -> _message.value = choice
            Channel.Call -> _call.value = choice
        }
    }

    /** Сбросить канал на системный звук по умолчанию. */
    fun clearToDefault(context: Context, ch: Channel) {
        val p = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val version = p.getInt(ch.versionKey, 0) + 1
        // Removing the key, rather than writing an empty value, is what read() maps back to
        // Default.
        p.edit().remove(ch.storageKey).putInt(ch.versionKey, version).apply()
        val choice = Choice(null, "Default", version)
        when (ch) {
            Channel.Message -> _message.value = choice
            Channel.Call -> _call.value = choice
        }
    }

    /**
     * Sound to use for a channel. `null` = no sound (Silent). "Default" → the system default
     * sound of the channel's type (see [systemTypeFor]).
     */
    fun effectiveUri(context: Context, ch: Channel): Uri? {
        val c = when (ch) {
            Channel.Message -> _message.value
            Channel.Call -> _call.value
        }
        // A stored URI wins. Silent is recognised only by the label text, so "Silent" must match
        // what read() and setSound produce.
        if (c.uri != null) return c.uri
        return if (c.label == "Silent") null
        else RingtoneManager.getDefaultUri(systemTypeFor(ch))
    }

    /** Ringtone display name for a URI; fallback — last path segment. Resilient to provider errors. */
    fun ringtoneTitle(context: Context, uri: Uri): String {
        // A null or blank title, or any exception from the ringtone provider, falls through to the
        // last path segment and then to "Custom sound".
        runCatching {
            RingtoneManager.getRingtone(context, uri)?.getTitle(context)
        }.getOrNull()?.takeIf { it.isNotBlank() }?.let { return it }
        return uri.lastPathSegment?.takeIf { it.isNotBlank() } ?: "Custom sound"
    }

    /** Type bucket for the system default of a channel: message → notification, call → ringtone. */
    fun systemTypeFor(ch: Channel): Int = when (ch) {
        Channel.Message -> RingtoneManager.TYPE_NOTIFICATION
        Channel.Call -> RingtoneManager.TYPE_RINGTONE
    }
}
