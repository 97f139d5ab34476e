/*
 * Shows a button that, once READ_CONTACTS is held, calls ContactDiscovery.run in a coroutine and
 * lists the returned matches as tappable rows. Four remembered state values drive the UI: running,
 * error, matches and showConsent. Control goes from the button, through the consent dialog and the
 * system permission request when needed, to start(), and only start() writes results back. Without
 * the permission the user first sees the explanation dialog, and its Allow button is the only path
 * to the system prompt.
 */
package io.dortanor.app.chat

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch

/**
 * Self-contained UI for the contact-discovery feature. Renders an
 * outlined button labeled "Find people from my contacts"; on click it
 * asks for READ_CONTACTS consent if needed, runs the discovery in a
 * coroutine, and renders the results as a scrollable list of chips.
 *
 * Tapping a chip invokes [onPicked] with userId + displayName.
 */
@Composable
fun ContactDiscoveryRow(onPicked: (userId: String, displayName: String) -> Unit) {
    // ctx is used for the permission check and is also captured by start() and passed to
    // ContactDiscovery.run.
    val ctx = LocalContext.current
    // The scope is tied to this composable's lifetime, so a run still in flight is cancelled when
    // the row leaves composition.
    val scope = rememberCoroutineScope()
    var running by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Null means no run has finished yet or the last one failed, which is distinct from an empty
    // list meaning success with no hits.
    var matches by remember { mutableStateOf<List<ContactDiscovery.Match>?>(null) }
    var showConsent by remember { mutableStateOf(false) }

    // Clears the error before the run but leaves earlier matches on screen until the new result
    // arrives. runCatching turns a throw into an error message, then matches is set to
    // getOrNull(), so a failure hides the previous list and a success keeps error null. running is
    // reset as the coroutine's last step after both success and failure.
    fun start() {
        running = true
        error = null
        scope.launch {
            val result = runCatching { ContactDiscovery.run(ctx) }
            // An exception with a null message still shows the fallback text.
            result.exceptionOrNull()?.let { error = it.message ?: "contact discovery failed" }
            matches = result.getOrNull()
            running = false
        }
    }

    // Registered during composition, so the launcher exists before the dialog's Allow button calls
    // launch. A denial sets error but leaves any earlier matches in place.
    val askPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) start()
        else error = "Contacts permission denied."
    }

    // The check runs on every click, so once the permission has been granted, later clicks skip
    // the dialog and start immediately.
    OutlinedButton(onClick = {
        val granted = ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.READ_CONTACTS,
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            start()
        } else {
            showConsent = true
        }
    }) { Text(if (running) "Finding…" else "Find people from my contacts") }

    // running is true for the whole coroutine and turns false in start() whether the call returned
    // or threw.
    if (running) {
        Row(modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(strokeWidth = 2.dp)
            Text("  Hashing + uploading…", style = MaterialTheme.typography.bodySmall)
        }
    }
    error?.let {
        Text(it, color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 6.dp))
    }
    // For example, an empty list shows the "No Dortanor users" text, a list of three shows three
    // rows, and null shows nothing.
    matches?.let { list ->
        if (list.isEmpty()) {
            Text("No Dortanor users in your contacts.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 6.dp))
        } else {
            // The height is fixed at 200dp and the column scrolls, so a long match list does not
            // push the rest of the screen down.
            Column(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                .height(200.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp)) {
                for (m in list) {
                    Row(modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(MaterialTheme.colorScheme.surface)
                        .clickable { onPicked(m.userId, m.displayName) }
                        .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Text(m.displayName, style = MaterialTheme.typography.bodyLarge)
                        // A match without a username shows only its display name.
                        m.username?.let { u ->
                            Text("  @$u",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }

    // Dismissing or cancelling only hides the dialog: no permission is requested and no error is
    // set.
    if (showConsent) {
        AlertDialog(
            onDismissRequest = { showConsent = false },
            title = { Text("Find people from contacts") },
            text = {
                Text("Dortanor will hash every phone number in your contacts and " +
                    "upload only the SHA-256 digests to find who already uses Dortanor. " +
                    "Raw phone numbers never leave your device — the server performs " +
                    "a join on hashes and discards them after the lookup.")
            },
            confirmButton = {
                TextButton(onClick = {
                    showConsent = false
                    askPermission.launch(Manifest.permission.READ_CONTACTS)
                }) { Text("Allow") }
            },
            dismissButton = {
                TextButton(onClick = { showConsent = false }) { Text("Cancel") }
            },
        )
    }

    // Keyed on the match list; the effect body does nothing.
    LaunchedEffect(matches) { }
}
