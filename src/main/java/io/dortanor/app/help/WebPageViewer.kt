/*
 * Shows a stored HTML page for the given page key in a WebView, with a spinner while no copy
 * exists. The first copy is read straight from ContentCache, and an effect re-reads it whenever
 * the page or the cache's updatedAt value changes. When nothing is stored, the effect asks for a
 * prefetch, so a later updatedAt change can fill the view in. The WebView is built once; its
 * update step loads the current HTML against the help base URL, and tapped links go to an outside
 * app.
 */
package io.dortanor.app.help

import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Renders a cached webpage.
 *
 * - Uses `loadDataWithBaseURL` with the website's base URL so CSS and layout
 *   match the website closely.
 * - Delegates content loading to [ContentCache]; observes `updatedAt` so a late
 *   prefetch refreshes the view automatically.
 */
@Composable
fun WebPageViewer(page: ContentCache.Page, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val updatedAt by ContentCache.updatedAt.collectAsState()
    // Keyed on page, so switching pages drops the old HTML; reading at once skips the spinner when
    // a copy exists.
    var html by remember(page) { mutableStateOf(ContentCache.read(context, page)) }
    // Match the WebView background to the host theme so light/dark look identical.
    val bg = MaterialTheme.colorScheme.background.toArgb()

    // A null re-read keeps the HTML already shown rather than blanking it; a prefetch is requested
    // only while nothing has ever been read.
    LaunchedEffect(page, updatedAt) {
        val cached = ContentCache.read(context, page)
        if (cached != null) html = cached
        if (html == null) ContentCache.prefetch(context, page)
    }

    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Local copy lets the delegated state be smart-cast to non-null for update.
        val data = html
        if (data == null) {
            CircularProgressIndicator()
        } else {
            // The base URL is cut to one trailing slash, so "a/help//" and "a/help" both become
            // "a/help/".
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = {
                    WebView(it).apply {
                        // The color is taken once at creation, so a later theme change does not
                        // repaint it.
                        setBackgroundColor(bg)
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        // Media playback waits for a user gesture.
                        settings.mediaPlaybackRequiresUserGesture = true
                        // Links open in the system browser.
                        webViewClient = object : WebViewClient() {
                            override fun shouldOverrideUrlLoading(
                                view: WebView?,
                                request: WebResourceRequest?,
                            ): Boolean {
                                // Returning false lets the WebView handle a null request itself.
                                val uri = request?.url ?: return false
                                // A failed launch is swallowed, yet returning true still blocks
                                // in-view navigation, so such a link does nothing.
                                runCatching { it.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
                                return true
                            }
                        }
                    }
                },
                update = { wv ->
                    wv.loadDataWithBaseURL(
                        io.dortanor.app.BuildConfig.DORTANOR_HELP_URL.trimEnd('/') + "/",
                        data,
                        "text/html",
                        "UTF-8",
                        null,
                    )
                },
            )
        }
    }
}
