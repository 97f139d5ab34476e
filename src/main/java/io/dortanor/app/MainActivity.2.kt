package io.dortanor.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import io.dortanor.app.auth.AuthViewModel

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
private fun DortanorApp() {
    val nav = rememberNavController()
    val authVm: AuthViewModel = viewModel()
    val phase by authVm.phase.collectAsState()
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
        if (authVm.hasSession()) nav.navigate("conversation/$id")
        // Pas de session : le pending consommé est simplement abandonné.
    }

    // Deep link externe : consommé puis suivi uniquement si une session existe.
    LaunchedEffect(pendingDeepLink, startDest) {
        val link = PendingDeepLink.consume() ?: return@LaunchedEffect
        // The link is already consumed at this point, so without a session it is lost.
        if (!authVm.hasSession()) return@LaunchedEffect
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
            composable("login") { LoginScreen(nav, authVm) }
            composable("link_device") { LinkDeviceScreen(nav) }
            composable("recover") { RecoverScreen(nav) }
            composable("register") { RegisterScreen(nav, authVm) }
            // Phase is collected here and passed as a value, so these screens recompose on every
            // phase change.
            composable("keygen") { KeygenScreen(phase, nav, authVm) }
            composable("totp") { TotpScreen(authVm, phase, nav) }
            composable("conversations") { ConversationsScreen(nav) }
            // Profil → gestion des appareils.
            composable("profile/devices") { DevicesScreen(nav) }
            // Création d'une nouvelle conversation.
            composable("new_conversation") { NewConversationScreen(nav) }
            composable("conversation/{id}", listOf(navArgument("id") { type = NavType.StringType })) {
                ConversationScreen(nav)
            }
            // Réglages d'une conversation.
            composable(
                "conversation/settings/{id}",
                listOf(navArgument("id") { type = NavType.StringType }),
            ) { ConversationSettingsScreen(nav) }
            // Surface d'information dédiée à une conversation directe.
            composable(
                "conversation/direct-info/{id}",
                listOf(navArgument("id") { type = NavType.StringType }),
            ) { DirectInfoScreen(nav) }
            composable("profile") { ProfileScreen(nav, authVm) }
            // Modifier le profil.
            composable("profile/edit") { ProfileEditScreen(nav) }
            // Confidentialité et sécurité.
            composable("profile/privacy") { PrivacyScreen(nav) }
            // Blocages.
            composable("profile/blocks") { BlocksScreen(nav) }
            // Deux facteurs (TOTP).
            composable("profile/twofactor") { TwoFactorScreen(nav) }
            // Apparence, galerie et éditeur de thèmes.
            composable("profile/appearance") { AppearanceScreen(nav) }
            composable("profile/appearance/gallery") { GalleryScreen(nav) }
            // Argument de chemin {themeId}.
            composable(
                "profile/appearance/editor/{themeId}",
                listOf(navArgument("themeId") { type = NavType.StringType }),
            ) { ThemeEditorScreen(nav) }
            // Biométrie.
            composable("profile/biometric") { BiometricScreen(nav) }
            // Notifications.
            composable("profile/notifications") { NotificationsScreen(nav) }
            // À propos.
            composable("profile/about") { AboutScreen(nav) }
            // Politique de confidentialité.
            composable("profile/privacy-policy") { PrivacyPolicyScreen(nav) }
            // Politique de sécurité.
            composable("profile/security-policy") { SecurityPolicyScreen(nav) }
            // Conditions d'utilisation.
            composable("profile/terms") { TermsScreen(nav) }
            // Contact.
            composable("profile/contact") { ContactScreen(nav) }
            // Recherche.
            composable("search") { SearchScreen(nav) }
            // Liste des canaux.
            composable("channels") { ChannelsScreen(nav) }
            // Création d'un canal.
            composable("channels/new") { NewChannelScreen(nav) }
            // Détail d'un canal.
            composable("channels/detail/{id}", listOf(navArgument("id") { type = NavType.StringType })) {
                ChannelDetailScreen(nav)
            }
        }
    }
}

// Navigue vers route en vidant la pile jusqu'au départ du graph (inclus).
private fun navigateReplacing(nav: NavController, route: String) {
    nav.navigate(route) {
        // Removes the graph's start destination and everything above it, so Back from the new
        // route leaves the graph instead of reaching a session screen.
        popUpTo(nav.graph.startDestinationId) { inclusive = true }
        // Avoids stacking a second copy when the route is already on top.
        launchSingleTop = true
    }
}
