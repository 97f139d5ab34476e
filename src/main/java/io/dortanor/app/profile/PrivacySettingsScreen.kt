package io.dortanor.app.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import io.dortanor.app.R
import io.dortanor.app.net.PrivacyDTO
import io.dortanor.app.privacy.DuressCodePreference
import io.dortanor.app.privacy.DuressCooldown
import io.dortanor.app.privacy.DuressModeState
import io.dortanor.app.privacy.HideMode
import io.dortanor.app.privacy.HideModePreference
import io.dortanor.app.privacy.PrivateChatsPreference
import io.dortanor.app.privacy.SecretCodePreference
import io.dortanor.app.security.BiometricPreference
import kotlinx.coroutines.launch

/** Shortest recovery passphrase the card accepts. */
internal const val RECOVERY_MIN_LENGTH = 8

/**
 * Privacy and security: who can find me and messaging flags (saved to the server), two-factor,
 * recovery passphrase with key backup, restore check, and the local hidden-chats and duress codes
 * with their choices (locked while duress mode is on).
 */
@Composable
fun PrivacySettingsScreen(onBack: () -> Unit, onTotpClick: () -> Unit, model: ProfileViewModel = viewModel()) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val profile by model.profile.collectAsState()
    val saving by model.saving.collectAsState()
    val error by model.error.collectAsState()
    var privacy by remember { mutableStateOf(PrivacyDTO()) }
    LaunchedEffect(profile?.privacy) { profile?.privacy?.let { privacy = it } }
    var savedNote by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.privacy_title), color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            TextButton(onClick = onBack) { Text("✕", fontSize = 18.sp) }
        }
        Text(stringResource(R.string.privacy_intro), style = MaterialTheme.typography.bodyMedium)

        SettingsCard(stringResource(R.string.privacy_section_search)) {
            SwitchRow(R.string.privacy_search_phone, privacy.searchableByPhone) { privacy = privacy.copy(searchableByPhone = it) }
            SwitchRow(R.string.privacy_search_name, privacy.searchableByName) { privacy = privacy.copy(searchableByName = it) }
            SwitchRow(R.string.privacy_search_email, privacy.searchableByEmail) { privacy = privacy.copy(searchableByEmail = it) }
        }
        SettingsCard(stringResource(R.string.privacy_section_messaging)) {
            SwitchRow(R.string.privacy_auto_accept, privacy.autoAcceptMessages) { privacy = privacy.copy(autoAcceptMessages = it) }
            SwitchRow(R.string.privacy_read_receipts, privacy.sendReadReceipts) { privacy = privacy.copy(sendReadReceipts = it) }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            if (savedNote) Text("✓", color = MaterialTheme.colorScheme.primary)
            Button(onClick = { savedNote = false; model.savePrivacy(privacy) { savedNote = true } }, enabled = !saving) {
                Text(stringResource(R.string.privacy_save_btn))
            }
        }

        SettingsCard(stringResource(R.string.twofactor_card_title), stringResource(R.string.twofactor_card_body)) {
            Button(onClick = onTotpClick) { Text(stringResource(R.string.twofactor_manage_btn)) }
        }
        val biometric by BiometricPreference.enabled.collectAsState()
        SettingsCard(stringResource(R.string.biometric_card_title), stringResource(R.string.biometric_card_body)) {
            SwitchRow(R.string.biometric_toggle_label, biometric) { BiometricPreference.set(ctx, it) }
        }

        // Recovery passphrase: saved on the server, then used to back up the keys.
        val passphrase = remember { mutableStateOf("") }
        val confirm = remember { mutableStateOf("") }
        val status = remember { mutableStateOf("") }
        val statusIsError = remember { mutableStateOf(false) }
        val busy = remember { mutableStateOf(false) }
        SettingsCard(stringResource(R.string.recovery_card_title), stringResource(R.string.recovery_card_body)) {
            SecretField(passphrase.value, R.string.recovery_new_label) { passphrase.value = it }
            SecretField(confirm.value, R.string.recovery_confirm_label) { confirm.value = it }
            val problem = when {
                passphrase.value.isEmpty() -> null
                passphrase.value.length < RECOVERY_MIN_LENGTH -> R.string.recovery_too_short
                confirm.value != passphrase.value -> R.string.recovery_mismatch
                else -> null
            }
            problem?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            if (status.value.isNotEmpty()) {
                Text(status.value, style = MaterialTheme.typography.bodySmall,
                    color = if (statusIsError.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
            }
            val okMsg = stringResource(R.string.recovery_saved_ok)
            val failedMsg = stringResource(R.string.recovery_saved_backup_failed)
            val genericMsg = stringResource(R.string.recovery_save_generic_error)
            Button(
                onClick = {
                    busy.value = true
                    scope.launch {
                        recoveryPassphraseBackup(ctx, okMsg, failedMsg, genericMsg, passphrase, status, statusIsError, confirm, busy)
                    }
                },
                enabled = !busy.value && problem == null && passphrase.value.isNotEmpty(),
            ) { RecoveryPassphraseButtonLabel(busy) }
        }

        // Restore check: a server backup raises the KeyBackupPrompt dialog, else a note is shown.
        val checking = remember { mutableStateOf(false) }
        val backupMsg = remember { mutableStateOf("") }
        SettingsCard(stringResource(R.string.backup_card_title)) {
            if (backupMsg.value.isNotEmpty()) Text(backupMsg.value, style = MaterialTheme.typography.bodySmall)
            val noneFound = stringResource(R.string.backup_none_found)
            Button(
                onClick = {
                    checking.value = true
                    backupMsg.value = ""
                    scope.launch { restoreMessagesCheck(noneFound, checking, backupMsg) }
                },
                enabled = !checking.value,
            ) { RestoreMessagesButtonLabel(checking) }
        }

        // While duress mode is on, one locked card stands in for the codes and their choices.
        val duressOn by DuressModeState.active.collectAsState()
        if (duressOn) {
            SettingsCard(stringResource(R.string.privacy_locked_title), stringResource(R.string.privacy_locked_body)) {}
            return@Column
        }

        // Hidden chats: the local secret code.
        val secretSet = SecretCodePreference.isSet.collectAsState()
        var secret by remember { mutableStateOf("") }
        SettingsCard(stringResource(R.string.hidden_card_title), stringResource(R.string.hidden_card_body)) {
            Text(stringResource(if (secretSet.value) R.string.hidden_code_set else R.string.hidden_code_unset),
                style = MaterialTheme.typography.bodySmall)
            if (secretSet.value && SecretCodePreference.isPalindrome()) {
                Text(stringResource(R.string.hidden_palindrome_warning), color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall)
            }
            SecretField(secret, R.string.hidden_code_label) { secret = it }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { SecretCodePreference.set(secret); secret = "" },
                    enabled = secret.trim().length >= SecretCodePreference.MIN_LENGTH) { HiddenChatsButtonLabel(secretSet) }
                if (secretSet.value) {
                    TextButton(onClick = { SecretCodePreference.set(null) }) { Text(stringResource(R.string.hidden_code_clear)) }
                }
            }
            val hideMode by HideModePreference.mode.collectAsState()
            Text(stringResource(R.string.hidden_when_to_hide), style = MaterialTheme.typography.bodyMedium)
            listOf(HideMode.AlwaysHidden to R.string.hidden_mode_always, HideMode.OnlyAfterDuress to R.string.hidden_mode_duress_only)
                .forEach { (mode, label) ->
                    ChoiceRow(label, hideMode == mode) {
                        HideModePreference.set(ctx, mode)
                        // The mode is read only at start; the private chats follow the choice at once.
                        PrivateChatsPreference.setHidden(mode == HideMode.AlwaysHidden)
                    }
                }
        }

        // Duress code: entered instead of the usual one, it hides the private chats.
        val duressSet = DuressCodePreference.isSet.collectAsState()
        var duress by remember { mutableStateOf("") }
        SettingsCard(stringResource(R.string.duress_card_title), stringResource(R.string.duress_card_body)) {
            Text(stringResource(R.string.decoy_card_body), style = MaterialTheme.typography.bodySmall)
            SecretField(duress, R.string.duress_code_label) { duress = it }
            Button(onClick = { DuressCodePreference.set(duress); duress = "" },
                enabled = duress.trim().length >= DuressCodePreference.MIN_LENGTH) { DuressCodeButtonLabel(duressSet) }
            val cooldown by DuressModeState.cooldown.collectAsState()
            Text(stringResource(R.string.pc_duress_cooldown_label), style = MaterialTheme.typography.bodyMedium)
            listOf(
                DuressCooldown.H1 to R.string.pc_duress_cooldown_1h, DuressCooldown.H4 to R.string.pc_duress_cooldown_4h,
                DuressCooldown.H24 to R.string.pc_duress_cooldown_24h, DuressCooldown.UntilCleared to R.string.pc_duress_cooldown_indef,
            ).forEach { (c, label) -> ChoiceRow(label, cooldown == c) { DuressModeState.setCooldown(c) } }
        }
    }
}

@Composable
private fun SettingsCard(title: String, body: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            body?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            content()
        }
    }
}

@Composable
private fun SwitchRow(label: Int, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange)) {
        Text(stringResource(label), Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Switch(checked = checked, onCheckedChange = null)
    }
}

@Composable
private fun ChoiceRow(label: Int, selected: Boolean, onClick: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().selectable(selected, onClick = onClick)) {
        RadioButton(selected = selected, onClick = null)
        Text(stringResource(label), style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun SecretField(value: String, label: Int, onChange: (String) -> Unit) =
    OutlinedTextField(value, onChange, label = { Text(stringResource(label)) }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
