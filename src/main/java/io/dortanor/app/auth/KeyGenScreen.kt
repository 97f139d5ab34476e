/*
 * Renders the device-registration screen from a RegistrationPhase and a registering flag, keeping
 * no state of its own. The CheckingConnection and Failed phases each get a centered layout and
 * return early. Every other phase falls through to a scrollable card whose KeyGenState comes from
 * the GeneratingKey or Registering phase, or is a fresh default. The card stacks HexStrip, one
 * StepRow (with its StatusDot) per step, AttestationBadge, a progress or completion footer and a
 * fixed DiagnosticsPanel.
 */
package io.dortanor.app.auth

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import io.dortanor.app.R
import io.dortanor.app.crypto.DeviceKey

/**
 * Full-screen view shown while a new device is registering against the server.
 * Purely presentational: it renders the [RegistrationPhase] supplied by the caller.
 */
@Composable
fun KeyGenScreen(
    phase: RegistrationPhase,
    /** When true, shows a progress row with the registering label instead of the completion text. */
    registering: Boolean,
    /** Shown as a "try again" button in the Failed phase when non-null. */
    onRetry: (() -> Unit)? = null,
) {
    // Pre-registration phases get their own centered layout instead of the keygen card.
    if (phase is RegistrationPhase.CheckingConnection) {
        // Connection-check layout: a spinner above a line naming the host being contacted.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator()
            Spacer(Modifier.height(16.dp))
            // The host is parsed out of the build-time base URL with java.net.URI. A malformed URL
            // makes the constructor throw during composition, and a URL with no host part makes
            // the template print null.
            Text(
                text = "Checking connection to ${java.net.URI(io.dortanor.app.BuildConfig.DORTANOR_BASE_URL).host}…",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Returning here keeps the keygen card below from also composing under this layout.
        return
    }
    // The smart cast to Failed is what makes phase.message readable in this branch.
    if (phase is RegistrationPhase.Failed) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "Sign-up couldn't continue",
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.error,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = phase.message,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Spacer(Modifier.height(20.dp))
            // The retry button appears only when a callback was passed; the 20dp spacer above it
            // is drawn either way.
            if (onRetry != null) {
                Button(onClick = onRetry) { Text("Try again") }
            }
        }
        return
    }
    // Any phase other than the two key-carrying ones gets a newly built default KeyGenState, so
    // the card still renders with whatever that default holds.
    val state = when (phase) {
        is RegistrationPhase.GeneratingKey -> phase.state
        is RegistrationPhase.Registering -> phase.state
        else -> KeyGenState()
    }
    // Scrolling lets a long list of steps plus the diagnostics panel fit on short screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            text = stringResource(R.string.keygen_title),
            style = MaterialTheme.typography.displayLarge,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.keygen_subtitle),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(20.dp))

        HexStrip(state.rollingHex)
        Spacer(Modifier.height(20.dp))

        // statuses is read at the same index as steps, so it must have an entry for every step
        // position or the lookup fails.
        state.steps.forEachIndexed { index, step ->
            StepRow(step, state.statuses[index])
            Spacer(Modifier.height(14.dp))
        }
        Spacer(Modifier.height(8.dp))

        // AttestationBadge draws nothing while attestation is null, so no space is reserved for it
        // until a level is known.
        AttestationBadge(state.attestation)

        Spacer(Modifier.height(24.dp))

        // registering is checked first, so when it and state.complete are both true only the
        // progress row shows.
        if (registering) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp))
                // The gap is a fraction of the available width rather than a fixed dp. For
                // example, 4% of 360dp is about 14dp.
                Spacer(Modifier.fillMaxWidth(0.04f))
                Text(
                    text = stringResource(R.string.keygen_registering),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        } else if (state.complete) {
            Text(
                text = stringResource(R.string.keygen_complete),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        Spacer(Modifier.height(24.dp))
        // The panel always renders at the bottom, whatever the phase's state holds.
        DiagnosticsPanel()
    }
}

/**
 * Status drives the title colour (primary when Done, error when Failed, onSurface otherwise). It
 * also fades the explanation to 60% opacity while the step is still Pending.
 */
@Composable
private fun StepRow(step: Step, status: KeyGenState.Status) {
    Row(verticalAlignment = Alignment.Top) {
        StatusDot(status)
        Spacer(Modifier.fillMaxWidth(0.04f))
        Column(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = step.title,
                style = MaterialTheme.typography.titleMedium,
                color = when (status) {
                    KeyGenState.Status.Done -> MaterialTheme.colorScheme.primary
                    KeyGenState.Status.Failed -> MaterialTheme.colorScheme.error
                    else -> MaterialTheme.colorScheme.onSurface
                },
            )
            Text(
                text = step.explanation,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.alpha(
                    if (status == KeyGenState.Status.Pending) 0.6f else 1f
                ),
            )
        }
    }
}

/**
 * Draws a 20dp circle coloured by status. Done and Running share the primary colour and differ
 * only in the glyph or pulsing dot drawn inside. The when has no else, so it must name every
 * Status value.
 */
@Composable
private fun StatusDot(status: KeyGenState.Status) {
    val color = when (status) {
        KeyGenState.Status.Done -> MaterialTheme.colorScheme.primary
        KeyGenState.Status.Running -> MaterialTheme.colorScheme.primary
        KeyGenState.Status.Failed -> MaterialTheme.colorScheme.error
        KeyGenState.Status.Pending -> MaterialTheme.colorScheme.surfaceVariant
    }
    Box(
        modifier = Modifier
            .size(20.dp)
            .background(color, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        when (status) {
            KeyGenState.Status.Done -> Text(
                "✓",
                color = MaterialTheme.colorScheme.onPrimary,
                style = MaterialTheme.typography.labelLarge,
            )
            KeyGenState.Status.Failed -> Text(
                "!",
                color = MaterialTheme.colorScheme.onError,
                style = MaterialTheme.typography.labelLarge,
            )
            KeyGenState.Status.Running -> {
                // The transition is remembered only while the Running branch is in composition.
                // When the status changes, the pulse is dropped; if it returns to Running, the
                // pulse restarts from its initial value.
                val pulse = rememberInfiniteTransition(label = "pulse")
                // Alpha moves from 0.5 to 1 over 700ms and then back, because Reverse mirrors each
                // cycle.
                val alpha by pulse.animateFloat(
                    initialValue = 0.5f,
                    targetValue = 1f,
                    animationSpec = infiniteRepeatable(animation = tween(700), repeatMode = RepeatMode.Reverse),
                    label = "pulseAlpha",
                )
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .alpha(alpha)
                        .background(MaterialTheme.colorScheme.onPrimary, CircleShape),
                )
            }
            // Pending leaves the surfaceVariant circle empty.
            KeyGenState.Status.Pending -> Unit
        }
    }
}

@Composable
private fun HexStrip(hex: String) {
    // ifBlank also catches whitespace-only input, so it shows the dotted placeholder just as an
    // empty string would.
    val display = hex.ifBlank { "···· ···· ···· ····" }
    val targetAlpha = if (hex.isBlank()) 0.3f else 1f
    // Switching between blank and non-blank text animates the text alpha between 0.3 and 1 over
    // 500ms, instead of jumping.
    val alpha by animateFloatAsState(targetAlpha, animationSpec = tween(500), label = "hexAlpha")
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Text(
            text = display,
            style = MaterialTheme.typography.bodyMedium,
            fontFamily = FontFamily.Monospace,
            color = MaterialTheme.colorScheme.primary.copy(alpha = alpha),
        )
    }
}

/**
 * Maps an attestation level to a label and colour. StrongBox and Tee use primary, while Software
 * uses the error colour. The same colour at 12% alpha fills the badge background.
 */
@Composable
private fun AttestationBadge(level: DeviceKey.Attestation?) {
    // A null level exits before any resource lookup, so the badge is absent rather than empty.
    if (level == null) return
    val (label, color) = when (level) {
        DeviceKey.Attestation.StrongBox ->
            stringResource(R.string.keygen_attestation_strongbox) to MaterialTheme.colorScheme.primary
        DeviceKey.Attestation.Tee ->
            stringResource(R.string.keygen_attestation_tee) to MaterialTheme.colorScheme.primary
        DeviceKey.Attestation.Software ->
            stringResource(R.string.keygen_attestation_software) to MaterialTheme.colorScheme.error
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(color.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
            .padding(12.dp),
    ) {
        Text(text = label, style = MaterialTheme.typography.labelLarge, color = color)
    }
}

/**
 * Shows a titled, monospaced list of key parameters.
 */
@Composable
private fun DiagnosticsPanel() {
    Column(verticalArrangement = Arrangement.Top) {
        Text(
            text = stringResource(R.string.keygen_diagnostics_title),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(6.dp))
        // Apart from the device line, this text is constant. It reads nothing from KeyGenState or
        // the phase, so it reads the same whatever key was produced.
        Text(
            text = "• Curve: NIST P-256 (secp256r1)\n" +
                "• Storage: Android Keystore (private key never leaves hardware)\n" +
                "• Signature algorithm: ECDSA with SHA-256\n" +
                "• Public key encoding: X.509 SubjectPublicKeyInfo (~91 bytes)\n" +
                "• Device: ${deviceHeuristicLabel()}",
            style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
        )
    }
}
