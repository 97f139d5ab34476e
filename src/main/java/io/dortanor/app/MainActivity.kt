package io.dortanor.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import io.dortanor.app.profile.LanguagePreference
import io.dortanor.app.push.BatteryOptimizationHelper
import io.dortanor.app.security.BiometricGate
import io.dortanor.app.ui.theme.DortanorTheme

/**
 * Root activity. A `FragmentActivity` so `BiometricPrompt` can run against it.
 */
class MainActivity : FragmentActivity() {
    /** Notification permission — API 33+ only. */
    private val notifPermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { _ -> /* result intentionally ignored — we continue either way */ }

    /** Re-wrap the activity context with the user's stored language. Has to
     *  happen on `attachBaseContext`. */
    override fun attachBaseContext(newBase: Context) {
        // Runs before onCreate, so every resource the activity loads resolves against the wrapped,
        // language-adjusted context.
        super.attachBaseContext(LanguagePreference.apply(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draw behind the system bars.
        enableEdgeToEdge()

        // Ask for notification permission when it isn't granted yet.
        // No-op on older OS versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            // Launching here is allowed because the launcher was registered as a property, before
            // the activity reaches STARTED.
            notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        // First-launch battery-optimization prompt.
        if (BatteryOptimizationHelper.shouldPrompt(this)) {
            // Recorded before the launch attempt, so it is stored even when startActivity throws.
            BatteryOptimizationHelper.markAsked(this)
            // startActivity throws if no activity handles the intent; the failure is swallowed and
            // startup carries on.
            runCatching { startActivity(BatteryOptimizationHelper.exemptionIntent(this)) }
        }

        // If we were launched by tapping a notification, remember which
        // conversation to open.
        consumeIntent(intent)

        // Content is wrapped in `BiometricGate`; `DortanorApp()` is its content.
        setContent {
            DortanorTheme {
                BiometricGate {
                    DortanorApp()
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, getIntent keeps returning the original launch intent instead of this
        // newer tap.
        setIntent(intent)
        consumeIntent(intent)
    }

    /**
     * Pull conversation / deep-link targets out of a tap intent and push
     * them onto their respective pending stores.
     *
     * Two sources:
     *  - the `conversation_id` extra
     *  - `dortanor://channel/<id>` and `dortanor://user/<id>` links
     */
    private fun consumeIntent(intent: Intent?) {
        if (intent == null) return
        intent.getStringExtra("conversation_id")?.let {
            if (it.isNotBlank()) PendingConversation.push(it)
        }
        intent.data?.let { uri ->
            if (uri.scheme != "dortanor") return@let
            val id = uri.lastPathSegment?.takeIf { it.isNotBlank() }
            when (uri.host) {
                "channel" -> id?.let { PendingDeepLink.push(PendingDeepLink.Channel(it)) }
                "user" -> id?.let { PendingDeepLink.push(PendingDeepLink.User(it)) }
            }
        }
    }

}
