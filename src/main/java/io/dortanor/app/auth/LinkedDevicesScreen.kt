/*
 * Shows the account's device list and hosts the signed-in side of linking. The list lives in three
 * MutableState holders (loading, error, devices). The screen passes these to loadLinkedDevices and
 * revokeDevice, so those helpers change what is drawn directly. LinkSection works as a small state
 * machine: no link, QR shown, backfill running, then finished or failed. A status poll every 2
 * seconds moves it between those states, and it calls back into the loader once backfill returns.
 */
package io.dortanor.app.auth

import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import io.dortanor.app.R
import io.dortanor.app.net.DeviceLinkPrepareResponse
import io.dortanor.app.net.DeviceListEntry
import io.dortanor.app.net.NetworkModule
import io.dortanor.app.storage.SessionStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * This account's devices, "this device" marked, each revocable after a confirm; and the signed-in
 * side of linking: prepare a link, show its QR, poll its status, then share message keys with the
 * new device through [DeviceLinkBackfill].
 */
@Composable
fun LinkedDevicesScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val api = NetworkModule.api
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val devices = remember { mutableStateOf<List<DeviceListEntry>>(emptyList()) }
    val pendingRevoke = remember { mutableStateOf<DeviceListEntry?>(null) }
    // sessionFlow is collected so the "this device" marker follows session changes. derivedStateOf
    // narrows the session to its device id, so readers are only invalidated when that id changes.
    val session = SessionStore.get(ctx).sessionFlow.collectAsState()
    val sessionDeviceId = remember { derivedStateOf { session.value?.deviceId } }
    // revoked becomes true when a confirmed revoke finishes with error.value still null. Nothing
    // in this screen sets it back to false.
    var revoked by remember { mutableStateOf(false) }
    // LaunchedEffect(Unit) runs the first load once each time the screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { loadLinkedDevices(api, loading, error, devices) }

    // A non-null pendingRevoke opens the confirm dialog. Each way out clears pendingRevoke first,
    // so the dialog is gone before the revoke request starts.
    pendingRevoke.value?.let { entry ->
        AlertDialog(
            onDismissRequest = { pendingRevoke.value = null },
            text = { Text(stringResource(R.string.devices_revoke_confirm)) },
            confirmButton = {
                TextButton(onClick = {
                    pendingRevoke.value = null
                    scope.launch { revokeDevice(api, entry, loading, error, devices); revoked = error.value == null }
                }) { Text(stringResource(R.string.devices_revoke)) }
            },
            dismissButton = { TextButton(onClick = { pendingRevoke.value = null }) { Text(stringResource(R.string.common_cancel)) } },
        )
    }

    // The list is read once per composition, so the empty check in the header and the items block
    // see the same snapshot.
    val list = devices.value
    LazyColumn(Modifier.fillMaxSize().padding(16.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                LinkedDevicesBackButton(onBack)
                Text(stringResource(R.string.devices_title), style = MaterialTheme.typography.headlineSmall)
            }
            Text(stringResource(R.string.devices_sub), style = MaterialTheme.typography.bodyMedium)
            // The loader is passed as LinkSection's onLinked, so the list is fetched again after a
            // new device's backfill returns.
            LinkSection { loadLinkedDevices(api, loading, error, devices) }
            if (loading.value) CircularProgressIndicator(Modifier.padding(8.dp))
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (revoked) Text(stringResource(R.string.devices_revoked))
            // The empty message waits until loading is false, so during the first load only the
            // spinner shows.
            if (list.isEmpty() && !loading.value) Text(stringResource(R.string.devices_none))
        }
        // The key lambda maps each entry to its id, and the count comes from the same list
        // snapshot.
        items(
            count = list.size,
            key = ItemKeyLookup({ (it as DeviceListEntry).id }, list),
            contentType = ItemContentTypeLookup(NullContentType, list),
        ) { index -> DeviceListItem(list, index, sessionDeviceId, pendingRevoke) }
    }
}

/**
 * One card per device. It shows the name, a "this device" line only when isSession is true, the
 * platform with the added date, and the last-seen time. The revoke button only calls onRevoke;
 * confirming is left to the caller.
 */
@Composable
internal fun DeviceRow(d: DeviceListEntry, isSession: Boolean, onRevoke: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(d.displayName, style = MaterialTheme.typography.titleMedium)
                if (isSession) Text(stringResource(R.string.devices_this_device), color = MaterialTheme.colorScheme.primary)
                // take(10) keeps at most the first ten characters of createdAt; a shorter string
                // is shown whole.
                Text("${d.platform} · ${stringResource(R.string.devices_added_label)} ${d.createdAt.take(10)}",
                    style = MaterialTheme.typography.bodySmall)
                // lastSeenAt is cut to sixteen characters and every 'T' becomes a space. A
                // timestamp in date-T-time form therefore reads as the date, a space, then hours
                // and minutes.
                Text("${stringResource(R.string.devices_last_seen_label)} ${d.lastSeenAt.take(16).replace('T', ' ')}",
                    style = MaterialTheme.typography.bodySmall)
            }
            OutlinedButton(onClick = onRevoke) { Text(stringResource(R.string.devices_revoke)) }
        }
    }
}

/** Prepare → QR and code → poll until the new device confirms → backfill its message keys. */
@Composable
private fun LinkSection(onLinked: suspend () -> Unit) {
    val ctx = LocalContext.current
    val api = NetworkModule.api
    val scope = rememberCoroutineScope()
    // link is the prepared link on offer. Setting it to null hides the QR and, because link keys
    // the polling effect, also cancels any poll in progress.
    var link by remember { mutableStateOf<DeviceLinkPrepareResponse?>(null) }
    var expired by remember { mutableStateOf(false) }
    // A non-null progress means backfill has started, and in the layout's when it takes priority
    // over link.
    var progress by remember { mutableStateOf<DeviceLinkBackfill.Progress?>(null) }
    var failure by remember { mutableStateOf<String?>(null) }
    // Clears expired, progress and the old failure before asking for a new link. On failure link
    // keeps its value, which is null in the view that offers this button.
    val prepare: () -> Unit = {
        expired = false; progress = null; failure = null
        scope.launch { runCatching { api.prepareDeviceLink() }.onSuccess { link = it }.onFailure { failure = it.message } }
    }

    // Keyed on link: each new link restarts the loop, and a null link ends it at once.
    LaunchedEffect(link) {
        val token = link?.token ?: return@LaunchedEffect
        while (true) {
            // The delay comes before each request, so the first status check happens POLL_MS after
            // the link appears.
            delay(POLL_MS)
            // A failed status request is skipped and tried again next round; it does not end the
            // loop.
            val st = runCatching { api.deviceLinkStatus(token) }.getOrNull() ?: continue
            // Only the exact state "expired" ends polling without backfill. Clearing link sends
            // the layout back to the prepare button with the expired text.
            if (st.state == "expired") { expired = true; link = null; return@LaunchedEffect }
            // Backfill needs both the target device id and its public key. Until both arrive the
            // loop keeps waiting.
            val target = st.targetDeviceId ?: continue
            val pub = st.targetPublicKey ?: continue
            // A zeroed, not-done progress is set before backfill starts, so the layout switches to
            // the syncing view right away.
            progress = DeviceLinkBackfill.Progress(0, 0, 0, done = false)
            // The public key arrives as Base64 and is decoded to raw bytes for run. Each update
            // that run reports replaces progress.
            DeviceLinkBackfill.run(ctx, target, Base64.decode(pub, Base64.DEFAULT)) { progress = it }
            // onLinked runs only after run returns, and then the effect ends. link stays set, but
            // progress now decides the layout.
            onLinked()
            return@LaunchedEffect
        }
    }

    Card(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.devices_link_section_title), style = MaterialTheme.typography.titleMedium)
            val current = link
            val p = progress
            // Branch order matters: progress is checked before link, so a finished backfill shows
            // its summary even though link is still non-null.
            when {
                p == null && current != null -> {
                    // The QR bitmap is rebuilt only when the token changes. If drawing it throws,
                    // the image is left out, and the token text below can still be selected and
                    // copied.
                    val qr = remember(current.token) { runCatching { current.token.toQrBitmap().asImageBitmap() }.getOrNull() }
                    qr?.let { Image(it, null, Modifier.size(200.dp)) }
                    Text(stringResource(R.string.devices_link_scan_with_other))
                    SelectionContainer { Text(current.token, fontFamily = FontFamily.Monospace) }
                    Text(stringResource(R.string.devices_link_expires_at, current.expiresAt), style = MaterialTheme.typography.bodySmall)
                }
                p != null && !p.done -> {
                    Text(stringResource(R.string.devices_link_syncing))
                    // Shows conversationsDone out of conversationsTotal as reported by the latest
                    // update.
                    Text(stringResource(R.string.devices_link_progress, p.conversationsDone, p.conversationsTotal))
                }
                p != null -> {
                    if (p.error == null) {
                        Text(stringResource(R.string.devices_link_done), style = MaterialTheme.typography.titleSmall)
                        Text(stringResource(R.string.devices_link_done_summary))
                    } else Text(p.error, color = MaterialTheme.colorScheme.error)
                    // Clearing both progress and link returns the card to the prepare view.
                    Button(onClick = { progress = null; link = null }) { Text(stringResource(R.string.devices_link_done_button)) }
                }
                else -> {
                    Text(stringResource(R.string.devices_link_section_blurb), style = MaterialTheme.typography.bodySmall)
                    // expired survives until the next prepare call, which is also why the button
                    // reads "try again".
                    if (expired) Text(stringResource(R.string.devices_link_expired), color = MaterialTheme.colorScheme.error)
                    failure?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    Button(onClick = prepare) {
                        Text(stringResource(if (expired) R.string.devices_link_try_again else R.string.devices_link_section_action))
                    }
                }
            }
        }
    }
}

/**
 * Pause between link status polls: 2,000 ms, that is 2 seconds.
 */
private const val POLL_MS = 2_000L
