/*
 * Renders the About screen: a title row with a close button, the installed version, an optional
 * update banner and the About web page filling the rest. Release data comes from two
 * ReleaseChecker flows, collected as Compose state so the banner appears or vanishes as their
 * values change. Tapping Update downloads the release file through ApkInstaller in a coroutine
 * tied to this screen, then hands the file to the installer. A local downloading flag disables the
 * button and swaps its label for a spinner until the download returns.
 */
package io.dortanor.app.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.dortanor.app.R
import io.dortanor.app.help.ApkInstaller
import io.dortanor.app.help.ContentCache
import io.dortanor.app.help.ReleaseChecker
import io.dortanor.app.help.WebPageViewer
import kotlinx.coroutines.launch

/** Full-screen About: version info, update banner and the About web page. */
@Composable
fun AboutScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // The scope is bound to this composable, so a download started here is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // The banner needs both values: a non-null latest release and updateAvailable set to true.
    val updateAvailable by ReleaseChecker.updateAvailable.collectAsState()
    val latest by ReleaseChecker.latest.collectAsState()
    // Survives recompositions; while true the button is disabled, so repeated taps cannot start
    // parallel downloads.
    var downloading by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.about_title),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // Closing is left entirely to the caller through onBack; this screen keeps no
            // navigation state.
            TextButton(onClick = onBack) { Text("✕", fontSize = 18.sp) }
        }
        // The installed version, also named in the banner text below.
        val installed = remember { ReleaseChecker.installedVersion(ctx) }
        Text(stringResource(R.string.about_version, installed),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
        // Update banner — only shown when a newer release is available.
        latest?.let { r ->
            if (updateAvailable) {
                Spacer(Modifier.height(8.dp))
                Card(modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f))) {
                    Row(Modifier.fillMaxWidth().padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("Update available — ${r.version}",
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.titleSmall)
                            Text("You're running $installed.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall)
                        }
                        Button(
                            onClick = {
                                latest?.let { rel ->
                                    downloading = true
                                    scope.launch {
                                        // Suspends until the download finishes, without blocking
                                        // the UI thread.
                                        val apk = ApkInstaller.download(ctx, rel.url)
                                        // Reset before the null check so the button is re-enabled
                                        // whether or not the download produced a file.
                                        downloading = false
                                        // A null result ends the flow silently; only a returned
                                        // file reaches the installer.
                                        if (apk != null) ApkInstaller.launchInstaller(ctx, apk)
                                    }
                                }
                            },
                            enabled = !downloading,
                            shape = RoundedCornerShape(10.dp))
                        {
                            // Only the height is constrained, keeping the spinner small inside the
                            // button.
                            if (downloading) CircularProgressIndicator(Modifier.height(16.dp))
                            else Text("Update")
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // Weight 1 gives the page all height left after the header, version line and banner.
        WebPageViewer(ContentCache.Page.About, Modifier.weight(1f))
    }
}
