/*
 * Runs the new device's half of linking: a button opens a QR scanner, the scanned text is trimmed
 * and sent to AuthRepository.confirmDeviceLink in a coroutine, and success calls onLinked. The
 * scan callback and the layout share busy and error. busy shows a spinner and turns off the scan
 * button while the confirm call runs. error holds a message that is ready to show, chosen from the
 * HTTP status of a failure.
 */
package io.dortanor.app.auth

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import io.dortanor.app.R
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * The new device's side of linking: scans the QR code shown by the signed-in device and confirms its
 * token (AuthRepository.confirmDeviceLink), which signs this device in.
 */
@Composable
fun LinkDeviceScreen(onBack: () -> Unit, onLinked: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps busy and error across activity recreation, so a rotation keeps the
    // spinner and any message on screen.
    var busy by rememberSaveable { mutableStateOf(false) }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    // The strings are resolved here during composition because stringResource is composable and
    // cannot be called from the scanner's result callback.
    val invalid = stringResource(R.string.link_device_token_invalid)
    val expired = stringResource(R.string.link_device_token_expired)
    val unknown = stringResource(R.string.err_unknown)
    val cancelled = stringResource(R.string.link_device_scan_cancelled)
    // The launcher is registered during composition, and its callback runs when the scanner
    // activity returns.
    val scan = rememberLauncherForActivityResult(ScanContract()) { result ->
        val token = result.contents
        // ScanContract gives null contents when the scan ends without a code, for example when the
        // user backs out. That case shows the cancelled message and sends no request.
        if (token == null) { error = cancelled; return@rememberLauncherForActivityResult }
        busy = true; error = null
        scope.launch {
            // Whitespace around the scanned token is trimmed. runCatching turns any exception,
            // HTTP or not, into the failure branch.
            runCatching { AuthRepository.get(ctx).confirmDeviceLink(token.trim()) }
                .onSuccess { onLinked() }
                .onFailure { t ->
                    error = when ((t as? HttpException)?.code()) {
                        // Example: a 410 shows the expired text and a 404 the invalid text. A
                        // non-HTTP failure yields null here, so it shows its own message, or the
                        // generic one if it has none.
                        400, 404, 409 -> invalid
                        410 -> expired
                        else -> t.message ?: unknown
                    }
                }
            // busy is cleared after either outcome, which turns the scan button back on for
            // another try.
            busy = false
        }
    }

    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(stringResource(R.string.link_device_title), style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(R.string.link_device_blurb), style = MaterialTheme.typography.bodyMedium)
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (busy) {
            CircularProgressIndicator()
            Text(stringResource(R.string.link_device_progress))
        }
        // The scanner accepts QR codes only. The button is off while busy, so a second scan cannot
        // start a parallel confirm.
        Button(
            onClick = { scan.launch(ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE)) },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.link_device_scan)) }
        TextButton(onClick = onBack) { Text(stringResource(R.string.link_device_back)) }
    }
}
