/*
 * Shows a bottom sheet that takes one location reading on request and hands it back as a JSON
 * string built from LocationPayload. A tap on the get button sets the loading flag, and a keyed
 * effect reacts to that flag. The effect first checks the coarse-location permission, or opens the
 * permission prompt, whose grant turns loading back on. It then calls requestSingleFix and stores
 * either the fix or an error text. The sheet's body and buttons are chosen from those states, and
 * SEND encodes the shown fix together with the typed label.
 */
package io.dortanor.app.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import kotlin.coroutines.resume

/**
 * Modal-bottom-sheet that asks for a single on-the-fly location fix and
 * returns it as a serialised [LocationPayload]. No background tracking,
 * no continuous update — one fix per tap, sent in the next message.
 *
 * [onLocationPicked] receives the payload as a JSON string.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun LocationPickerSheet(
    onDismiss: () -> Unit,
    onLocationPicked: (String) -> Unit,
) {
    // These four states drive everything the sheet shows: loading wins over fix, fix wins over
    // error, and the prompt text appears only when all are unset.
    val context = LocalContext.current
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var label by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var fix by remember { mutableStateOf<Location?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // On a grant, loading is set again so the effect re-runs and now finds the permission held; on
    // a denial only the error text is set.
    val permissionLauncher =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission(),
        ) { granted ->
            if (granted) {
                loading = true
                error = null
            } else {
                error = "Location permission denied."
            }
        }

    // Runs a fix whenever loading turns on. If permission isn't granted,
    // the permission launcher is started instead.
    LaunchedEffect(loading) {
        // Turning loading off also re-keys the effect, so that re-run stops here at once.
        if (!loading) return@LaunchedEffect
        if (ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_COARSE_LOCATION,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Loading is cleared first so the spinner stops while the system prompt is open.
            loading = false
            permissionLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
            return@LaunchedEffect
        }
        try {
            // Any failure, including the no-provider case, lands in the catch block and becomes
            // the shown error; fix keeps its old value.
            fix = requestSingleFix(context)
        } catch (e: Throwable) {
            error = e.message ?: "couldn't get location"
        }
        loading = false
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
    ) {
        // Local copies are needed because fix and error are delegated properties, which Kotlin
        // cannot smart-cast to non-null.
        val theFix = fix
        val theError = error
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Share location", style = MaterialTheme.typography.titleMedium)
            Text(
                "Sends a single position snapshot. Your location isn't tracked " +
                    "or sent again after this message.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            when {
                loading -> Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(strokeWidth = 2.dp)
                    Text("  Getting location…")
                }
                theFix != null -> {
                    // The label shows five decimals and truncated accuracy, e.g. 52.520008,
                    // 13.404954 with accuracy 12.7 becomes "52.52001, 13.40495   (±12 m)".
                    Text(
                        String.format(
                            "%.5f, %.5f   (±%d m)",
                            theFix.latitude, theFix.longitude,
                            theFix.accuracy.toInt(),
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    OutlinedTextField(
                        value = label,
                        onValueChange = { label = it },
                        label = { Text("Label (optional, e.g. 'home')") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                theError != null -> Text(
                    theError,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
                else -> Text(
                    "Tap below to grab your current location.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                when {
                    // The get button appears only while there is no fix and no request in flight,
                    // and it clears any earlier error so a retry shows the spinner rather than the
                    // old message.
                    theFix == null && !loading -> Button(onClick = {
                        error = null
                        loading = true
                    }) { Text("GET CURRENT LOCATION") }
                    // A blank or all-space label is sent as null through takeIf, so "  " never
                    // reaches the payload.
                    theFix != null -> Button(onClick = {
                        val payload =
                            LocationPayload(
                                1,
                                lat = theFix.latitude,
                                lng = theFix.longitude,
                                accuracyMeters = theFix.accuracy,
                                label = label.takeIf(String::isNotBlank),
                            )
                        val json = Json.encodeToString(LocationPayload.serializer(), payload)
                        onLocationPicked(json)
                    }) { Text("SEND") }
                }
                TextButton(onClick = onDismiss) { Text("CANCEL") }
            }
        }
    }
}

/**
 * One-shot location request. Returns the most recent fix the platform
 * already has, or waits for a single update from the first enabled
 * provider. No background updates.
 */
@androidx.annotation.RequiresPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
private suspend fun requestSingleFix(ctx: Context): Location {
    // Each provider's cached fix is read on its own, and a call that throws is dropped rather than
    // failing the lookup; the newest by time wins whatever its age, e.g. GPS at 1000 and network
    // at 5000 returns the network fix.
    val mgr = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // Last-known is fastest; fall through to a real request if nothing's
    // available.
    listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
           LocationManager.PASSIVE_PROVIDER)
        .mapNotNull {
            runCatching { mgr.getLastKnownLocation(it) }.getOrNull()
        }
        .maxByOrNull { it.time }
        ?.let { return it }

    // This path is reached only when no provider has a cached fix, and it suspends until one live
    // update arrives.
    return suspendCancellableCoroutine { cont ->
        val listener = object : LocationListener {
            override fun onLocationChanged(loc: Location) {
                // The isActive check keeps a late callback from resuming a continuation that was
                // already cancelled.
                if (cont.isActive) cont.resume(loc)
            }
        }
        // The live request prefers network over GPS, the reverse of the cached lookup order; when
        // neither is enabled, the wait ends with a failure instead of hanging.
        val provider =
            listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
                .firstOrNull { mgr.isProviderEnabled(it) } ?: run {
                    if (cont.isActive) cont.cancel(IllegalStateException("No location provider enabled"))
                    return@suspendCancellableCoroutine
                }
        try {
            // Updates are delivered on the main looper, so the listener runs on the UI thread.
            @Suppress("DEPRECATION")
            mgr.requestSingleUpdate(provider, listener, ctx.mainLooper)
        } catch (e: Throwable) {
            if (cont.isActive) cont.cancel(e)
            return@suspendCancellableCoroutine
        }
        // The cleanup hook is registered only after the request succeeds, so a cancelled wait
        // stops the pending update.
        cont.invokeOnCancellation { runCatching { mgr.removeUpdates(listener) } }
    }
}
