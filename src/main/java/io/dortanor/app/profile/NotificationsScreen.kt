/*
 * Builds the notification settings screen: per-kind alert switches, sound pickers for the message
 * and call channels, and a background sync switch. Each control reads its value from a StateFlow
 * via collectAsState and writes only through the preference objects, so the UI changes only when
 * the stored value emits again. Sound rows open the system ringtone picker, store its result in
 * NotificationSoundPreference, and then run a caller-supplied channel setup callback. ToggleRow
 * and SoundPickerRow share the same card layout so each setting is drawn the same way.
 */
package io.dortanor.app.profile

import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.dortanor.app.R
import io.dortanor.app.call.CallService
import io.dortanor.app.push.MessageSyncService
import io.dortanor.app.push.NotificationSoundPreference
import io.dortanor.app.push.Notifications
import io.dortanor.app.push.NotificationsPreference
import io.dortanor.app.push.NotifyKind

@Composable
fun NotificationsScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // The map is keyed by NotifyKind and may lack entries, so each row below supplies its own
    // fallback when its key is absent.
    val flags = NotificationsPreference.flags.collectAsState()
    val backgroundSync = NotificationsPreference.backgroundSync.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            stringResource(R.string.notif_settings_title),
            style = MaterialTheme.typography.displayLarge,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.notif_settings_blurb),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(20.dp))

        // The switch position comes from the collected flags rather than local state, so it flips
        // only after NotificationsPreference.set leads to a new emission.
        ToggleRow(
            title = stringResource(R.string.notif_kind_message_title),
            subtitle = stringResource(R.string.notif_kind_message_subtitle),
            checked = flags.value[NotifyKind.Message] ?: true,
            onChange = { NotificationsPreference.set(ctx, NotifyKind.Message, it) },
        )
        Spacer(Modifier.height(12.dp))
        ToggleRow(
            title = stringResource(R.string.notif_kind_edit_title),
            subtitle = stringResource(R.string.notif_kind_edit_subtitle),
            checked = flags.value[NotifyKind.Edit] ?: true,
            onChange = { NotificationsPreference.set(ctx, NotifyKind.Edit, it) },
        )
        Spacer(Modifier.height(12.dp))
        ToggleRow(
            title = stringResource(R.string.notif_kind_reaction_title),
            subtitle = stringResource(R.string.notif_kind_reaction_subtitle),
            checked = flags.value[NotifyKind.Reaction] ?: true,
            onChange = { NotificationsPreference.set(ctx, NotifyKind.Reaction, it) },
        )
        Spacer(Modifier.height(12.dp))
        ToggleRow(
            title = stringResource(R.string.notif_kind_delete_title),
            subtitle = stringResource(R.string.notif_kind_delete_subtitle),
            checked = flags.value[NotifyKind.Delete] ?: false,
            onChange = { NotificationsPreference.set(ctx, NotifyKind.Delete, it) },
        )
        Spacer(Modifier.height(12.dp))
        ToggleRow(
            title = stringResource(R.string.notif_kind_read_title),
            subtitle = stringResource(R.string.notif_kind_read_subtitle),
            checked = flags.value[NotifyKind.Read] ?: false,
            onChange = { NotificationsPreference.set(ctx, NotifyKind.Read, it) },
        )

        Spacer(Modifier.height(24.dp))
        Text(
            stringResource(R.string.notif_sounds_section),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(8.dp))
        // The callback runs only after the picked sound has been written, so the message channel
        // setup is called after the stored value changes.
        SoundPickerRow(
            title = stringResource(R.string.notif_sound_message_title),
            subtitle = stringResource(R.string.notif_sound_message_subtitle),
            channel = NotificationSoundPreference.Channel.Message,
            onPicked = { Notifications.ensureChannel(ctx) },
        )
        Spacer(Modifier.height(12.dp))
        // This call row sends channel setup to CallService rather than Notifications.
        SoundPickerRow(
            title = stringResource(R.string.notif_sound_call_title),
            subtitle = stringResource(R.string.notif_sound_call_subtitle),
            channel = NotificationSoundPreference.Channel.Call,
            onPicked = { CallService.ensureChannels(ctx) },
        )

        Spacer(Modifier.height(24.dp))
        // The onChange handler saves the flag first and then starts or stops MessageSyncService to
        // match it. The switch itself follows the backgroundSync flow.
        ToggleRow(
            title = stringResource(R.string.notif_background_sync_title),
            subtitle = stringResource(R.string.notif_background_sync_subtitle),
            checked = backgroundSync.value,
            onChange = {
                NotificationsPreference.setBackgroundSync(ctx, it)
                if (it) MessageSyncService.start(ctx) else MessageSyncService.stop(ctx)
            },
        )

        Spacer(Modifier.height(24.dp))
        TextButton(onClick = onBack) {
            Text(stringResource(R.string.common_back))
        }
    }
}

@Composable
private fun SoundPickerRow(
    title: String,
    subtitle: String,
    channel: NotificationSoundPreference.Channel,
    onPicked: () -> Unit,
) {
    val ctx = LocalContext.current
    // The two channels have separate flows, and this chooses which one the row observes. The when
    // has no else branch, so any new Channel value needs a branch here before this compiles.
    val choice by when (channel) {
        NotificationSoundPreference.Channel.Message -> NotificationSoundPreference.message
        NotificationSoundPreference.Channel.Call -> NotificationSoundPreference.call
    }.collectAsState()

    // Each row registers its own launcher, so a result is handled only by the row that started the
    // picker.
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            if (res.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
            val picked: Uri? = res.data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            // The same systemTypeFor value is also put into the picker intent, so this default URI
            // matches what the picker returns for its Default entry.
            val systemDefault = RingtoneManager.getDefaultUri(NotificationSoundPreference.systemTypeFor(channel))
            // The picker returns a null URI when Silent is chosen, which is stored as a null
            // sound. The system default URI clears the setting back to default instead of saving
            // that URI. Any other URI is stored as given.
            when (picked) {
                null -> NotificationSoundPreference.setSound(ctx, channel, null)
                systemDefault -> NotificationSoundPreference.clearToDefault(ctx, channel)
                else -> NotificationSoundPreference.setSound(ctx, channel, picked)
            }
            // This runs for all three outcomes above, so the channel is set up again even when the
            // choice was Silent or Default.
            onPicked()
        }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The text column takes 65% of the row width, which leaves room for the change button
            // on the right.
            Column(modifier = Modifier.fillMaxWidth(0.65f)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(4.dp))
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(6.dp))
                // The label is built from the collected choice, so it updates when the preference
                // flow emits after a pick.
                Text(
                    stringResource(R.string.notif_sound_current_prefix) + " " + choice.label,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            // The current effective URI is passed as the existing selection so the picker opens
            // with that entry marked.
            TextButton(onClick = {
                val existing = NotificationSoundPreference.effectiveUri(ctx, channel)
                val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
                    putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, NotificationSoundPreference.systemTypeFor(channel))
                    // Both the Default and Silent entries are shown, and they produce the two
                    // special cases handled in the result callback above.
                    putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                    putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)
                    putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, title)
                    putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existing)
                }
                launcher.launch(intent)
            }) {
                Text(stringResource(R.string.notif_sound_change))
            }
        }
    }
}

/**
 * Stateless switch card: the caller owns the checked value and decides what onChange persists.
 */
@Composable
private fun ToggleRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The text column uses 75% of the width here, more than SoundPickerRow, because a
            // switch needs less room than a text button.
            Column(modifier = Modifier.fillMaxWidth(0.75f)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(4.dp))
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The switch passes the requested new value to onChange and does not hold a value of
            // its own.
            Switch(checked = checked, onCheckedChange = onChange)
        }
    }
}
