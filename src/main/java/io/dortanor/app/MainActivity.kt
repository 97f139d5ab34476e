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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import io.dortanor.app.auth.AuthViewModel
import io.dortanor.app.crypto.KeyBackupDialogs
import io.dortanor.app.profile.LanguagePreference
import io.dortanor.app.push.BatteryOptimizationHelper
import io.dortanor.app.security.BiometricGate
import io.dortanor.app.ui.theme.DortanorTheme
import kotlinx.coroutines.flow.first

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
        // conversation to open. A recreated activity (saved state present) has already handled it.
        if (savedInstanceState == null) consumeIntent(intent)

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

/**
 * NavHost source de vérité de la navigation. Les destinations sont câblées
 * sur les composables *Screen de chaque feature.
 *
 * La destination de départ est dérivée de AuthViewModel.hasSession()
 * (session persistée → conversations directement, sinon login), et on observe
 * le cycle de vie de session : quand la session passe à null alors qu'on se
 * trouve hors des écrans d'authentification, on navigue vers login,
 * popUpTo(graph start) inclusif pour qu'aucun écran de session ne reste sur
 * la pile.
 *
 * Le modèle d'auth est instancié ici (partagé entre login/register/keygen/
 * totp/profile).
 */
@Composable
internal fun DortanorApp() {
    val nav = rememberNavController()
    val authVm: AuthViewModel = viewModel()
    val phaseState = authVm.phase.collectAsState()
    val pendingConversation by PendingConversation.value.collectAsState()
    val pendingDeepLink by PendingDeepLink.value.collectAsState()
    val session by authVm.sessionFlow.collectAsState()

    // Read once per recomposition from hasSession(), not from the session flow, and also used as a
    // key by the two pending-open effects below.
    val startDest = if (authVm.hasSession()) "conversations" else "login"

    // Cycle de vie de session : dès que session passe à null alors qu'on est
    // dans une destination hors authentification, on repart sur login en
    // effaçant toute la pile.
    LaunchedEffect(session) {
        // Any route missing from this set is treated as a session screen: if the session becomes
        // null while it is shown, the user is sent back to login.
        val authRoutes = setOf("login", "register", "recover", "keygen", "totp", "link_device")
        if (session == null) {
            // Null before the NavHost has set its graph, so nothing navigates then. Routes with
            // arguments compare as their pattern, such as "conversation/{id}".
            val current = nav.currentDestination?.route
            if (current != null && current !in authRoutes) {
                // Also runs when the first session value is null on an already open session
                // screen, not only on a later logout.
                navigateReplacing(nav, "login")
            }
        }
    }

    // Ouverture de conversation en attente : consommée puis ouverte si une
    // session existe. Clé (id, startDest) pour que le saut se retente aussi
    // quand la destination de départ change.
    LaunchedEffect(pendingConversation, startDest) {
        // Consumed before the session check, so a pending id is dropped rather than kept for after
        // login.
        val id = PendingConversation.consume() ?: return@LaunchedEffect
        if (!authVm.hasSession()) return@LaunchedEffect
        // On a cold start the NavHost sets its graph after this effect has started.
        nav.currentBackStackEntryFlow.first()
        nav.navigate("conversation/$id")
        // Pas de session : le pending consommé est simplement abandonné.
    }

    // Deep link externe : consommé puis suivi uniquement si une session existe.
    LaunchedEffect(pendingDeepLink, startDest) {
        val link = PendingDeepLink.consume() ?: return@LaunchedEffect
        // The link is already consumed at this point, so without a session it is lost.
        if (!authVm.hasSession()) return@LaunchedEffect
        // On a cold start the NavHost sets its graph after this effect has started.
        nav.currentBackStackEntryFlow.first()
        when (link) {
            is PendingDeepLink.Channel -> nav.navigate("channels/detail/${link.id}")
            // Pas de route dédiée : on ouvre "Nouvelle conversation".
            is PendingDeepLink.User -> nav.navigate("new_conversation")
        }
    }


    Scaffold(
        // Surface transparente.
        containerColor = Color.Transparent,
    ) { inner ->
        NavHost(
            navController = nav,
            startDestination = startDest,
            modifier = Modifier.fillMaxSize().padding(inner),
        ) {
            composable("login") { LoginDestination(nav, authVm)(this, it) }
            composable("link_device") { LinkDeviceRoute(nav)(this, it) }
            composable("recover") { RecoverPasswordRoute(nav)(this, it) }
            composable("register") { RegisterRouteContent(nav, authVm)(this, it) }
            // Phase is collected here and handed on as a State, so these screens recompose on every
            // phase change.
            composable("keygen") { KeyGenRouteContent(nav, authVm, phaseState)(this, it) }
            composable("totp") { TotpRouteContent(authVm, phaseState, nav)(this, it) }
            composable("conversations") { ConversationsListRoute(nav).invoke(this, it) }
            // Profil → gestion des appareils.
            composable("profile/devices") { LinkedDevicesRoute(nav).invoke(this, it) }
            // Création d'une nouvelle conversation.
            composable("new_conversation") { NewConversationRoute(nav).invoke(this, it) }
            composable("conversation/{id}", listOf(navArgument("id") { type = NavType.StringType })) {
                ConversationDestination(nav)(this, it)
            }
            // Réglages d'une conversation.
            composable(
                "conversation/settings/{id}",
                listOf(navArgument("id") { type = NavType.StringType }),
            ) { GroupSettingsDestination(nav)(this, it) }
            // Surface d'information dédiée à une conversation directe.
            composable(
                "conversation/direct-info/{id}",
                listOf(navArgument("id") { type = NavType.StringType }),
            ) { DirectChatInfoDestination(nav)(this, it) }
            composable("profile") { MyProfileDestination(nav, authVm)(this, it) }
            // Modifier le profil.
            composable("profile/edit") { EditProfileDestination(nav)(this, it) }
            // Confidentialité et sécurité.
            composable("profile/privacy") { PrivacySettingsDestination(nav)(this, it) }
            // Blocages.
            composable("profile/blocks") { BlocksScreenRoute(nav)(this, it) }
            // Deux facteurs (TOTP).
            composable("profile/twofactor") { TwoFactorRoute(nav)(this, it) }
            // Apparence, galerie et éditeur de thèmes.
            composable("profile/appearance") { AppearanceRoute(nav)(this, it) }
            composable("profile/appearance/gallery") { ThemeGalleryRoute(nav)(this, it) }
            // Argument de chemin {themeId}.
            composable(
                "profile/appearance/editor/{themeId}",
                listOf(navArgument("themeId") { type = NavType.StringType }),
            ) { ThemeEditorRoute(nav)(this, it) }
            // Biométrie.
            composable("profile/biometric") { BiometricLockRoute(nav)(this, it) }
            // Notifications.
            composable("profile/notifications") { NotificationsRoute(nav)(this, it) }
            // À propos.
            composable("profile/about") { AboutRoute(nav)(this, it) }
            // Politique de confidentialité.
            composable("profile/privacy-policy") { PrivacyHelpRoute(nav)(this, it) }
            // Politique de sécurité.
            composable("profile/security-policy") { SecurityHelpRoute(nav)(this, it) }
            // Conditions d'utilisation.
            composable("profile/terms") { TermsHelpRoute(nav)(this, it) }
            // Contact.
            composable("profile/contact") { ContactRoute(nav)(this, it) }
            // Recherche.
            composable("search") { SearchRoute(nav)(this, it) }
            // Liste des canaux.
            composable("channels") { ChannelsListRoute(nav)(this, it) }
            // Création d'un canal.
            composable("channels/new") { CreateChannelRoute(nav)(this, it) }
            // Détail d'un canal.
            composable("channels/detail/{id}", listOf(navArgument("id") { type = NavType.StringType })) {
                ChannelRouteContent(nav)(this, it)
            }
        }
        // Restore-from-backup and no-backup dialogs, raised after login or from the privacy screen.
        KeyBackupDialogs(onSetUpBackup = { nav.navigate(Route.PROFILE_PRIVACY) })
    }
}

// Navigue vers route en vidant la pile jusqu'au départ du graph (inclus).
internal fun navigateReplacing(nav: NavController, route: String) {
    nav.navigate(route) {
        // Removes the graph's start destination and everything above it, so Back from the new
        // route leaves the graph instead of reaching a session screen.
        popUpTo(nav.graph.startDestinationId) { inclusive = true }
        // Avoids stacking a second copy when the route is already on top.
        launchSingleTop = true
    }
}

// Same, as called from the registration effects.
@JvmName("navigateReplacingFrom")
internal fun NavController.navigateReplacing(route: String) = navigateReplacing(this, route)
