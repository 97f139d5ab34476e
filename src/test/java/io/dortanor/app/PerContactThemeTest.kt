/*
 * Checks that a custom theme chosen for one conversation paints only that conversation. The test
 * saves a theme with a flat surface colour and an imported single-colour wallpaper, assigns it to
 * one conversation through the header's Appearance menu, then samples screenshot pixels in that
 * conversation and in a second one. The app-wide choice is forced to Dark for the run and put back
 * afterwards, so the untouched conversation is expected to show that style's background instead.
 */
package io.dortanor.app

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.dortanor.app.ui.theme.ThemeChoice
import io.dortanor.app.ui.theme.ThemePreference
import io.dortanor.app.ui.theme.custom.BackgroundStyle
import io.dortanor.app.ui.theme.custom.CustomTheme
import io.dortanor.app.ui.theme.custom.PerContactThemeStore
import io.dortanor.app.ui.theme.custom.ThemePalette
import io.dortanor.app.ui.theme.custom.ThemeRepository
import io.dortanor.app.ui.theme.custom.WallpaperRef
import io.dortanor.app.ui.theme.custom.wallpaper.WallpaperStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Conversation header (long press) -> Appearance -> a saved custom theme for this conversation only; the others keep the app's. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PerContactThemeTest : ChatScreens() {

    @Test fun aThemePickedForOneConversationDrawsOnlyThatConversation() {
        val ctx: Context = ApplicationProvider.getApplicationContext()
        val before = ThemePreference.choice.value
        ThemePreference.set(ctx, ThemeChoice.Dark)
        // The global choice is restored in finally, so a failed assertion does not leave Dark set
        // for later tests.
        try { pickedThemeDrawsOnlyItsConversation(ctx) } finally { ThemePreference.set(ctx, before) }
    }

    private fun pickedThemeDrawsOnlyItsConversation(ctx: Context) {
        val blue = 0xFF336699.toInt()
        val green = 0xFF12AB34.toInt()
        // A 40×60 bitmap filled with the blue value and written as PNG, so every wallpaper pixel
        // starts as that one colour.
        val png = File(ctx.cacheDir, "wall.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(blue) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val wall = WallpaperStore.import(ctx, Uri.fromFile(png))
        // The surface hex is the same colour as green, which the header corner is compared against
        // exactly.
        ThemeRepository.save(CustomTheme(id = "pc-tide", name = "Tide", createdAt = "2026-01-01T00:00:00Z", isDark = false,
            palette = ThemePalette(surface = "#12ab34"), background = BackgroundStyle.Wallpaper(WallpaperRef.Local(wall))))
        // Each other account opens a direct conversation with the signed-in one, so the two
        // conversations differ only in the per-conversation theme.
        val bob = Peer(newAccount("Bob"))
        val carol = Peer(newAccount("Carol"))
        val here = switchTo(newAccount("Alice"))
        val withBob = bob.direct(here.userId).id
        val withCarol = carol.direct(here.userId).id
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            val act = { var a: Activity? = null; s.onActivity { a = it }; a!! }
            // The middle of the empty message list (wallpaper) and the header's corner (colour scheme's surface).
            fun pixels(name: String) = screenshot(act(), name).let { it.getPixel(it.width / 2, it.height / 2) to it.getPixel(it.width - 2, 2) }
            waitText("Carol")
            waitText("Bob")
            rule.onNodeWithText("Bob").performClick()
            waitText("Message")
            longPressHeader("Bob")
            rule.onNodeWithText("Appearance").performClick()
            waitText("Tide")
            // Rows: "Use my default theme", then each saved theme (only Tide here).
            rule.onAllNodes(isSelectable()).onLast().performClick()
            // Polled because the pick is recorded after the click, not within it.
            until("picked") { PerContactThemeStore.themeIdFor(withBob) == "pc-tide" }
            // The wallpaper is stored as lossy WebP: its colour comes back close, not exact.
            until("wallpaper drawn") { near(pixels("percon-bob").first, blue) }
            // Compared exactly, unlike the wallpaper: the surface colour is painted as given.
            assertEquals(green, pixels("percon-bob").second)
            rule.onNodeWithText("‹").performClick()
            waitText("Carol")
            rule.onNodeWithText("Carol").performClick()
            waitText("Message")
            rule.waitForIdle()
            // The second conversation has no entry, so it falls back to the app's theme.
            assertEquals(null, PerContactThemeStore.themeIdFor(withCarol))
            val (list, header) = pixels("percon-carol")
            // Neither sample may show the picked theme: the middle is not near the wallpaper's
            // blue and the corner is not the theme's surface.
            assertFalse(near(list, blue) || header == green)
            // The app's Dark style paints its navy gradient behind the chat (its middle at the middle).
            assertTrue(near(list, 0xFF0E1435.toInt()))
        }
    }

    /**
     * Compares the low three bytes (shifts 0, 8 and 16, alpha ignored), each within 11. Example:
     * 0xFF336699 against 0xFF3A6A90 differs by 9, 4 and 7, so it is near; a difference of 12 in
     * any byte makes it not.
     */
    private fun near(a: Int, b: Int) = (0..16 step 8).all { Math.abs((a shr it and 255) - (b shr it and 255)) < 12 }
}
