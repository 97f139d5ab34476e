/*
 * Turns a typed lookup, a scanned QR code or a QR code read from a gallery image into a lookup
 * call on NewConversationViewModel, then renders the match state the view model exposes. The view
 * model holds the match, the selected participants and the creating flag. The screen holds the
 * chosen method, the typed key, the group name and the QR error, all saved across recreation. Both
 * QR paths end in fromQr, which checks the payload prefix and turns the rest into a username
 * lookup. A found user can start a direct chat at once or join the participant list, from which a
 * group is created; both report the new conversation's id through onCreated.
 */
package io.dortanor.app.chat

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import io.dortanor.app.R
import io.dortanor.app.auth.decodeQr
import io.dortanor.app.profile.QrExchange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Find people by email, phone or username (or from the contacts, or from a profile QR code scanned or
 * picked from the gallery), then start a direct chat or a group.
 */
@Composable
fun NewConversationScreen(
    onBack: () -> Unit,
    onCreated: (String) -> Unit,
    vm: NewConversationViewModel = viewModel(),
) {
    // The view model's three flows are collected as state, so any change there recomposes the
    // screen.
    val match by vm.match.collectAsState()
    val selected by vm.selected.collectAsState()
    val creating by vm.creating.collectAsState()
    // These survive configuration changes through rememberSaveable; qrError holds a string
    // resource id and is null while no QR problem is shown.
    var method by rememberSaveable { mutableStateOf(LookupMethod.Email) }
    var key by rememberSaveable { mutableStateOf("") }
    var groupName by rememberSaveable { mutableStateOf("") }
    var qrError by rememberSaveable { mutableStateOf<Int?>(null) }
    val ctx = LocalContext.current
    // Used only for the gallery decode, so the work is cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // A profile QR holds QrExchange.payloadFor(username): its user is looked up by username.
    val fromQr = { text: String ->
        val prefix = QrExchange.payloadFor("")
        val username = text.removePrefix(prefix)
        qrError = if (text.startsWith(prefix) && username.isNotBlank()) null else R.string.new_conv_qr_not_dortanor
        if (qrError == null) vm.lookup(LookupMethod.Username, username) else vm.clearMatch()
    }
    // contents is null when the scan is cancelled, and then nothing changes; otherwise the scanned
    // text goes through fromQr.
    val scan = rememberLauncherForActivityResult(ScanContract()) { r -> r.contents?.let(fromQr) }
    // A null uri means the picker was closed without a choice, and nothing happens.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch {
            // Opening the stream, decoding the bitmap and reading the QR run on the IO dispatcher;
            // a missing stream, an undecodable image or a null from decodeQr all give null text.
            val text = withContext(Dispatchers.IO) {
                ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }?.decodeQr()
            }
            // On null, the error is shown and any earlier match is cleared, so a stale result is
            // not left beside the error; otherwise the text is checked like a scanned code.
            if (text == null) { qrError = R.string.new_conv_qr_no_qr_in_image; vm.clearMatch() } else fromQr(text)
        }
    }
    // The whole screen scrolls, so the match, the contacts row and the group section can grow past
    // the window.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("‹") }
            Text(stringResource(R.string.new_conv_title), style = MaterialTheme.typography.titleLarge)
        }
        Text(stringResource(R.string.new_conv_search_label), style = MaterialTheme.typography.titleSmall)
        // One chip per LookupMethod entry, labelled with the enum name; the selected one decides
        // how vm.lookup reads the typed key.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            LookupMethod.entries.forEach { m ->
                FilterChip(selected = method == m, onClick = { method = m }, label = { Text(m.name) })
            }
        }
        OutlinedTextField(
            value = key,
            onValueChange = { key = it },
            placeholder = { Text(stringResource(R.string.new_conv_search_placeholder)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // qrError is cleared first so an old QR message does not stay beside a typed search; the
        // button stays disabled while the key is empty or only whitespace.
        Button(onClick = { qrError = null; vm.lookup(method, key) }, enabled = key.isNotBlank()) { Text(stringResource(R.string.common_find)) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The scanner is limited to the QR_CODE format.
            OutlinedButton(onClick = { scan.launch(ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE)) }) {
                Text(stringResource(R.string.new_conv_scan_qr))
            }
            OutlinedButton(onClick = { pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
                Text(stringResource(R.string.new_conv_qr_from_gallery))
            }
        }
        qrError?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
        // Each match state has its own line of text; Idle shows nothing.
        when (val m = match) {
            is NewConversationViewModel.Match.Searching -> Text(stringResource(R.string.common_searching))
            is NewConversationViewModel.Match.NotFound -> Text(stringResource(R.string.new_conv_not_found), color = MaterialTheme.colorScheme.error)
            is NewConversationViewModel.Match.Error -> Text(m.msg, color = MaterialTheme.colorScheme.error)
            is NewConversationViewModel.Match.Found -> {
                Text(stringResource(R.string.new_conv_found_prefix) + " " + m.displayName, style = MaterialTheme.typography.titleMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both buttons are disabled while creating is true, so a second tap cannot
                    // start another creation; the callback hands the created item's id to
                    // onCreated.
                    Button(onClick = { vm.createDirect { onCreated(it.id) } }, enabled = !creating) {
                        Column { Text(stringResource(R.string.new_conv_start_direct)); Text(stringResource(R.string.new_conv_sub_direct), style = MaterialTheme.typography.labelSmall) }
                    }
                    // Hands the current match to the view model, which adds it to selected; the
                    // group section below then appears.
                    OutlinedButton(onClick = { vm.addCurrentMatch() }, enabled = !creating) {
                        // With a group under way (its participants listed below) the found user is simply added.
                        val add = if (selected.isEmpty()) R.string.new_conv_add_to_group else R.string.new_conv_add_to_group_short
                        Column { Text(stringResource(add)); Text(stringResource(R.string.new_conv_sub_group), style = MaterialTheme.typography.labelSmall) }
                    }
                }
            }
            NewConversationViewModel.Match.Idle -> Unit
        }
        // A contact chosen in this row goes straight to vm.pickUser, bypassing the typed lookup.
        ContactDiscoveryRow(vm::pickUser)
        // The participant list, group name and create button appear only once at least one user is
        // selected.
        if (selected.isNotEmpty()) {
            Text(stringResource(R.string.new_conv_participants), style = MaterialTheme.typography.titleSmall)
            // Tapping a participant's chip removes that user by userId.
            selected.forEach { s ->
                InputChip(selected = true, onClick = { vm.removeSelected(s.userId) }, label = { Text(s.displayName + "  ✕") })
            }
            OutlinedTextField(
                value = groupName,
                onValueChange = { groupName = it },
                label = { Text(stringResource(R.string.new_conv_group_name_label)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The group name is passed as typed, even when blank; the callback hands the new
            // group's id to onCreated.
            Button(onClick = { vm.create(groupName) { onCreated(it.id) } }, enabled = !creating) {
                Text(stringResource(R.string.new_conv_create_group))
            }
        }
    }
}
