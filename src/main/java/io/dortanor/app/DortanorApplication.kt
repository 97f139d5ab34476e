package io.dortanor.app

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.SvgDecoder
import coil.disk.DiskCache
import coil.memory.MemoryCache
import io.dortanor.app.call.CallRepository
import io.dortanor.app.call.CallService
import io.dortanor.app.chat.ContactNicknameStore
import io.dortanor.app.chat.HiddenConversationsPreference
import io.dortanor.app.chat.HiddenMessagesPreference
import io.dortanor.app.chat.MediaQualityPreference
import io.dortanor.app.chat.MessagesRepository
import io.dortanor.app.chat.PinnedConversationsPreference
import io.dortanor.app.help.ContentCache
import io.dortanor.app.help.ReleaseChecker
import io.dortanor.app.net.NetworkModule
import io.dortanor.app.net.RealtimeClient
import io.dortanor.app.privacy.DuressCodePreference
import io.dortanor.app.privacy.DuressModeState
import io.dortanor.app.privacy.HideModePreference
import io.dortanor.app.privacy.PrivateChatsPreference
import io.dortanor.app.privacy.SecretCodePreference
import io.dortanor.app.push.MessageSyncService
import io.dortanor.app.push.NotificationSoundPreference
import io.dortanor.app.push.Notifications
import io.dortanor.app.push.NotificationsPreference
import io.dortanor.app.push.PushRegistrar
import io.dortanor.app.push.UnreadTracker
import io.dortanor.app.security.BiometricPreference
import io.dortanor.app.storage.SessionStore
import io.dortanor.app.ui.theme.ChatLayoutPreference
import io.dortanor.app.ui.theme.ThemePreference
import io.dortanor.app.ui.theme.TypographyPreference
import io.dortanor.app.ui.theme.custom.PerContactThemeStore
import io.dortanor.app.ui.theme.custom.ThemeRepository
import io.dortanor.app.ui.theme.custom.wallpaper.WallpaperCatalog
import io.dortanor.app.ui.theme.custom.wallpaper.WallpaperStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Implementing ImageLoaderFactory makes Coil call newImageLoader once, lazily, the first time its
 * default loader is needed.
 */
class DortanorApplication : Application(), ImageLoaderFactory {
    /** App-lifetime scope for fire-and-forget startup work, on the IO
     *  dispatcher. */
    private val appScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Runs on the main thread before any activity or service is created, so everything below is
     * set up before MainActivity.attachBaseContext.
     */
    override fun onCreate() {
        super.onCreate()
        // Keep this first; everything below, and the image loader's use of NetworkModule.okHttp,
        // comes after it.
        NetworkModule.init(this)

        // Real-time message bridge.
        RealtimeClient.init(SessionStore.get(this))
        // The client is given the stored session before it is started.
        RealtimeClient.start()

        // Register the call notification channels up front.
        CallService.ensureChannels(this)

        CallRepository.init(this)

        ThemePreference.init(this)
        TypographyPreference.init(this)
        ChatLayoutPreference.init(this)
        // Custom-theme catalog first, then the wallpaper store and the
        // per-contact overrides.
        ThemeRepository.init(this)
        WallpaperStore.init(this)
        PerContactThemeStore.init(this)
        // Cached wallpaper manifest first, then a background refresh.
        WallpaperCatalog.loadCachedSync(this)
        // Follows loadCachedSync, which runs on the main thread inside onCreate and so adds its
        // duration to startup.
        WallpaperCatalog.refresh(this)
        BiometricPreference.init(this)
        HideModePreference.init(this)
        DuressModeState.init(this)
        PrivateChatsPreference.init(this)
        SecretCodePreference.init(this)
        DuressCodePreference.init(this)
        NotificationsPreference.init(this)
        // Background-sync preference.
        NotificationsPreference.initBackgroundSync(this)
        NotificationSoundPreference.init(this)
        MediaQualityPreference.init(this)
        Notifications.startBridge(this)
        // Global unread-count tracker.
        UnreadTracker.start()
        // If the user previously opted into background-sync, bring the
        // sync service back up.
        if (NotificationsPreference.isBackgroundSyncEnabled()) {
            // Read only after initBackgroundSync has run above; moving this check earlier would
            // read the flag before that setup.
            MessageSyncService.start(this)
        }
        // Per-conversation hidden-message state.
        HiddenMessagesPreference.init(this)
        // Hidden conversations.
        HiddenConversationsPreference.init(this)
        // Delivery sync: when the socket opens and when a message arrives, what waits for this device is
        // fetched and acknowledged (its sender then sees it delivered); a message brings back its
        // conversation if it was hidden with "Delete for me".
        appScope.launch {
            val messages = MessagesRepository(this@DortanorApplication)
            RealtimeClient.events.collect { e ->
                if (e !is RealtimeClient.Event.Welcome && (e as? RealtimeClient.Event.InboxUpdated)?.cause != "message") return@collect
                runCatching {
                    val pending = messages.syncPending()
                    pending.forEach { HiddenConversationsPreference.unhide(this@DortanorApplication, it.conversationId) }
                    messages.ack(pending.map { it.id })
                }
            }
        }
        // Pinned conversations.
        PinnedConversationsPreference.init(this)
        // Local contact nicknames.
        ContactNicknameStore.init(this)
        // Cached help content.
        ContentCache.warmAll(this)
        // Check for an available update.
        ReleaseChecker.check(this)
        // Register for push with the backend.
        appScope.launch { PushRegistrar.registerWithBackend(this@DortanorApplication) }
    }

    /**
     * Coil image loader used by default for `AsyncImage(model = url)` calls
     * that don't pass an explicit `ImageLoader`.
     */
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            // Reuse our single OkHttp instance.
            .okHttpClient(NetworkModule.okHttp)
            // 20% of available memory for the in-memory tier.
            .memoryCache {
                // The percentage applies to the app's available memory class; with a 256 MB class
                // this is about 51 MB.
                MemoryCache.Builder(this)
                    .maxSizePercent(0.20)
                    .build()
            }
            // 64 MiB of disk.
            .diskCache {
                // 64L * 1024 * 1024 = 67,108,864 bytes. Because it lives under cacheDir, the
                // system may delete these files when storage runs low.
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizeBytes(64L * 1024 * 1024)
                    .build()
            }
            // SVG support, registered globally.
            .components {
                // Registered on the default loader, so any AsyncImage without its own loader can
                // decode SVG.
                add(SvgDecoder.Factory())
            }
            .crossfade(true)
            .build()
}
