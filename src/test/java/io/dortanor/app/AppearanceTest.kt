/*
 * Drives MainActivity under Robolectric through the Appearance screen, the theme editor and the
 * shared gallery. The tests check what the screen shows and what the preferences, ThemeRepository,
 * WallpaperStore or the backend end up holding. Each test starts with a freshly registered,
 * signed-in account and closes its activity afterwards. UI waits go through until, which advances
 * the main looper while polling. The file-level helpers publish and signInByHttp set up backend
 * entries and sessions without the UI, and signedThemeJson builds signed theme files.
 */
package io.dortanor.app

import android.app.Activity
import android.content.Context
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.dortanor.app.ui.theme.ChatLayout
import io.dortanor.app.ui.theme.ChatLayoutPreference
import io.dortanor.app.ui.theme.FontFamilyChoice
import io.dortanor.app.ui.theme.ThemeChoice
import io.dortanor.app.ui.theme.ThemePreference
import io.dortanor.app.ui.theme.TypographyPreference
import io.dortanor.app.ui.theme.moscowBg
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextReplacement
import io.dortanor.app.net.LoginRequest
import io.dortanor.app.net.NetworkModule
import io.dortanor.app.storage.SessionStore
import io.dortanor.app.net.ThemeCatalogPublishRequest
import io.dortanor.app.ui.theme.custom.BackgroundStyle
import io.dortanor.app.ui.theme.custom.CustomTheme
import io.dortanor.app.ui.theme.custom.CustomThemeCodec
import io.dortanor.app.ui.theme.custom.ThemeRepository
import io.dortanor.app.ui.theme.custom.ThemeSignature
import io.dortanor.app.ui.theme.custom.WallpaperRef
import io.dortanor.app.ui.theme.custom.wallpaper.WallpaperStore
import java.io.File
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Each job from MainActivity: conversations list -> drawer -> Appearance (-> gallery). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppearanceTest {
    @get:Rule val rule = appComposeRule()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Signing out first drops any session an earlier test stored; then a new account is registered
     * and logged in through AuthRepository.
     */
    @Before fun signedIn() { signOutLocally(); signIn(newAccount("Ann")) }

    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * Closing the launched activity after each test keeps it from living on into the next test.
     */
    @After fun closeApp() { scenario?.close() }

    private fun openAppearance(): ActivityScenario<MainActivity> = launchApp().also { scenario = it; rule.openFromDrawer("Appearance") }

    private fun openGallery() = openAppearance().also {
        // The gallery entry sits further down the Appearance list, hence the scroll before the
        // click.
        rule.onNodeWithText("📚 Browse theme gallery").performScrollTo().performClick()
    }

    private fun newTheme(name: String) {
        rule.onNodeWithText("+ New theme").performScrollTo().performClick()
        // The editor's name field starts as My theme; replacing that text sets the name, and an
        // empty string leaves it blank.
        rule.onNodeWithText("My theme").performTextReplacement(name)
    }

    /** Waits for [done], letting the app's main thread run its due work and 20 ms of its delays meanwhile. */
    private fun until(done: () -> Boolean) = rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); done() }

    private fun activity(s: ActivityScenario<MainActivity>): Activity {
        var a: Activity? = null
        // onActivity runs its block before returning, so a is set by the time it is read.
        s.onActivity { a = it }
        return a!!
    }

    /**
     * Each preference starts away from the value the clicks choose, so every assertion shows a
     * change made by this test; Reset to 100% moves the scale from 1.2 to 1.0.
     */
    @Test fun themeFontLayoutAndResetApplyAtOnce() {
        ThemePreference.set(ctx, ThemeChoice.Dark)
        TypographyPreference.setScale(ctx, 1.2f)
        ChatLayoutPreference.set(ctx, ChatLayout.Stacked)
        val s = openAppearance()
        rule.onNodeWithText("Moscow Nights").performClick()
        rule.onNodeWithText("Bubbles").performScrollTo().performClick()
        rule.onNodeWithText("Serif").performScrollTo().performClick()
        rule.onNodeWithText("Reset to 100%").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(ThemeChoice.MoscowNights, ThemePreference.choice.value)
        assertEquals(ChatLayout.Bubbles, ChatLayoutPreference.layout.value)
        assertEquals(FontFamilyChoice.Serif, TypographyPreference.family.value)
        assertEquals(1.0f, TypographyPreference.scale.value)
        val bmp = screenshot(activity(s), "appearance-moscow")
        // The pixel two columns in from the right edge at half height is taken to lie on the
        // background, which must be the Moscow Nights colour.
        assertEquals(moscowBg.toArgb(), bmp.getPixel(bmp.width - 2, bmp.height / 2))
    }

    @Test fun editorShowsValidatorChecksThenSavesAndTheCustomThemeApplies() {
        openAppearance()
        newTheme("")
        // Saving with an empty name must fail in the validator and show its message in the error
        // dialog instead of storing anything.
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("name length must be 1..64", substring = true).assertExists()
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Name").performTextReplacement("Night Owl")
        // A valid save returns to Appearance, where the new theme is listed and can be picked.
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("Night Owl").performScrollTo().performClick()
        rule.waitForIdle()
        val saved = ThemeRepository.all.value.single { it.name == "Night Owl" }
        assertEquals(ThemeChoice.Custom, ThemePreference.choice.value)
        // Picking it switches the choice to Custom and points customId at the stored theme's id.
        assertEquals(saved.id, ThemePreference.customId.value)
    }

    @Test fun aPublishedThemeIsInstalledFromTheGallery() {
        // The editor's Publish cannot run here: under Robolectric Compose snapshots a GraphicsLayer into a
        // software canvas, which cannot draw the RenderNode layer of API 29+, and no frame is drawn to size it.
        // The admin publishes over the API instead.
        signInByHttp(Account("admin@dortanor.test", "admin password", "Admin"))
        publish(CustomTheme(id = "d1", name = "Shared Dusk", createdAt = "2026-01-01T00:00:00Z", isDark = true))
        signOutLocally()
        // The install is done by a different, freshly registered account.
        signInByHttp(newAccount("Bob"))
        openGallery()
        until { rule.onAllNodesWithText("Shared Dusk").fetchSemanticsNodes().isNotEmpty() }
        // An admin role cached earlier in this JVM stays until the gallery's refresh answers for Bob.
        until { rule.onAllNodesWithText("Rename").fetchSemanticsNodes().isEmpty() }
        rule.onAllNodesWithText("View").onFirst().performClick()
        // Install turns enabled only once the entry's body has downloaded and decoded, so polling
        // its state waits out the network round trip.
        until { rule.onNodeWithText("Install").run { runCatching { assertIsEnabled() }.isSuccess } }
        rule.onNodeWithText("Install").performClick()
        rule.waitForIdle()
        // The installed theme must be the only one in the repository, under its published name.
        assertEquals(listOf("Shared Dusk"), ThemeRepository.all.value.map { it.name })
    }

    @Test fun adminHidesAndDeletesACatalogEntry() {
        signInByHttp(Account("admin@dortanor.test", "admin password", "Admin"))
        publish(CustomTheme(id = "t1", name = "Old Brass", createdAt = "2026-01-01T00:00:00Z", isDark = true))
        openGallery()
        // Other tests of this class may have left entries: the buttons are those of this entry's card.
        val card = hasParent(hasText("Old Brass"))
        until { rule.onAllNodes(hasText("Make hidden") and card).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText("Make hidden") and card).performClick()
        // A Hidden label shows once the change has gone through.
        until { rule.onAllNodesWithText("Hidden").fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText("Delete") and card).performClick()
        // The card's Delete only opens the confirmation; the dialog's button is the last node with
        // that text.
        rule.onAllNodesWithText("Delete").onLast().performClick()
        until { rule.onAllNodesWithText("Old Brass").fetchSemanticsNodes().isEmpty() }
        // Besides the grid, the backend's own list must no longer hold the entry.
        assertTrue(runBlocking { NetworkModule.api.listThemeCatalog().entries }.none { it.name == "Old Brass" })
    }

    @Test fun aSignedSharedThemeFileIsImported() {
        // signedThemeJson signs with a fresh key, so the file carries a signature that the
        // importer can verify.
        val file = File(ctx.cacheDir, "shared.scthemecustom").apply { writeText(signedThemeJson("Imported Teal")) }
        val s = openAppearance()
        rule.onNodeWithText("Import shared theme", substring = true).performScrollTo().performClick()
        val act = activity(s)
        val started = shadowOf(act).nextStartedActivityForResult
        // No real picker runs: the test answers the activity request started by the import button
        // with a file URI for the written file.
        shadowOf(act).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.onNodeWithText("Import signed theme?").assertExists()
        rule.onNodeWithText("Signer fingerprint", substring = true).assertExists()
        rule.onNodeWithText("Import").performClick()
        rule.waitForIdle()
        assertEquals(listOf("Imported Teal"), ThemeRepository.all.value.map { it.name })
    }

    @Test fun catalogAndLocalWallpapersBecomeTheThemeBackground() {
        val s = openAppearance()
        newTheme("Dusk Walls")
        rule.onNodeWithText("Wallpaper").performScrollTo().performClick()
        rule.onNodeWithText("Browse curated wallpapers").performScrollTo().performClick()
        // The curated list loads over the network, so the test waits for its Dusk entry.
        until { rule.onAllNodesWithText("Dusk").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Dusk").performClick()
        until { WallpaperStore.all.value.size == 1 }
        rule.onNodeWithText("Pick a different image").performScrollTo().assertExists()
        val png = File(ctx.cacheDir, "local.png").apply {
            // A 40 by 60 solid-colour PNG gives the local picker a small real image to store.
            outputStream().use { Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF336699.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        rule.onNodeWithText("Pick a different image").performClick()
        val act = activity(s)
        // As in the import test, the picker request is answered directly with the PNG's file URI.
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        // A second stored wallpaper means the local image was copied in alongside the catalog one.
        until { WallpaperStore.all.value.size == 2 }
        rule.onNodeWithText("Save").performClick()
        rule.waitForIdle()
        val bg = ThemeRepository.all.value.single().background as BackgroundStyle.Wallpaper
        val local = bg.wallpaper as WallpaperRef.Local
        // The saved theme's background must refer to the local wallpaper, and that wallpaper's
        // stored file must hold bytes.
        assertTrue(local.id in WallpaperStore.all.value && WallpaperStore.fileFor(local.id).length() > 0)
    }
}

/**
 * The request body is the theme's codec JSON, Base64-encoded.
 */
fun publish(t: CustomTheme) = runBlocking {
    NetworkModule.api.publishTheme(ThemeCatalogPublishRequest(t.name, t.isDark, true, t.tags,
        Base64.getEncoder().encodeToString(CustomThemeCodec.encode(t).toByteArray())))
}

/** Logs in over HTTP without a device (AuthRepository.login's device key fails under this JVM's SunEC). */
fun signInByHttp(acc: Account) {
    val r = runBlocking { NetworkModule.api.login(LoginRequest(acc.email, acc.password)) }
    // Both expiry fields get Long.MAX_VALUE / 2, which is 4611686018427387903, far beyond any real
    // clock value.
    SessionStore.get(ApplicationProvider.getApplicationContext())
        .save(SessionStore.Session(r.userId, r.deviceId, r.role, r.accessToken, Long.MAX_VALUE / 2, r.refreshToken, Long.MAX_VALUE / 2))
}

/** A theme document signed with a fresh Ed25519 key, as a sharer would produce it. */
fun signedThemeJson(name: String, tamper: Boolean = false): String {
    // A new random key per call, so each file gets a different signer fingerprint.
    val key = Ed25519PrivateKeyParameters(SecureRandom())
    val theme = CustomTheme(id = "shared-1", name = name, createdAt = "2026-01-01T00:00:00Z", isDark = false)
    // The signed bytes are the theme as built here, before any signature is attached, which is the
    // body ThemeImporter.parse rebuilds with signature = null.
    val body = CustomThemeCodec.encode(theme).toByteArray()
    val sig = Ed25519Signer().apply { init(true, key); update(body, 0, body.size) }.generateSignature()
    val enc = Base64.getEncoder()
    // With tamper the name changes after signing, so the rebuilt body no longer matches and parse
    // reports that the signature does not match.
    val signed = theme.copy(name = if (tamper) "$name!" else name,
        signature = ThemeSignature("ed25519", enc.encodeToString(key.generatePublicKey().encoded), enc.encodeToString(sig)))
    return CustomThemeCodec.encode(signed)
}
