/*
 * Tests custom themes. PaintEditor's gradient handling is driven through Compose test input, while
 * CustomThemeValidator, CustomThemeCodec, ThemeImporter and CustomThemeResolver are called
 * directly on CustomTheme values. Most cases are copies of one dark base theme, so each case
 * changes only the fields it tests. The editor test hosts PaintEditor in a Robolectric-built
 * ComponentActivity, which the empty compose rule then finds.
 */
package io.dortanor.app

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import io.dortanor.app.ui.theme.custom.BackgroundStyle
import io.dortanor.app.ui.theme.custom.BubbleStyle
import io.dortanor.app.ui.theme.custom.CustomTheme
import io.dortanor.app.ui.theme.custom.CustomThemeCodec
import io.dortanor.app.ui.theme.custom.CustomThemeResolver
import io.dortanor.app.ui.theme.custom.CustomThemeValidator
import io.dortanor.app.ui.theme.custom.GradientStop
import io.dortanor.app.ui.theme.custom.ThemePaint
import io.dortanor.app.ui.theme.custom.ThemePalette
import io.dortanor.app.ui.theme.custom.ThemeRepository
import io.dortanor.app.ui.theme.custom.WallpaperRef
import io.dortanor.app.ui.theme.custom.pickers.PaintEditor
import io.dortanor.app.ui.theme.custom.share.ThemeImporter
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeRulesTest {
    @get:Rule val rule = appComposeRule(effectsOnMain = false)
    private val base = CustomTheme(id = "t1", name = "Base", createdAt = "2026-01-01T00:00:00Z", isDark = true)

    @Test fun gradientEditorAddsToOneStopKeepsTheModeShownAndFollowsAWholeDrag() {
        val red = "#ff0000ff"
        // Compose state, so the editor recomposes when the test reassigns paint, and its change
        // callback writes straight back into it.
        var paint by mutableStateOf<ThemePaint>(ThemePaint.Linear(45, listOf(GradientStop(0.2f, red))))
        // setup() brings the activity to resumed before setContent hosts only the editor.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { PaintEditor(paint, { paint = it }) }
        // A one-stop gradient takes a second stop.
        rule.onNodeWithContentDescription("Add stop").performClick()
        assertEquals(2, (paint as ThemePaint.Linear).stops.size)
        // Tapping the mode already shown keeps the gradient's angle.
        rule.onNodeWithText("Linear").performClick()
        assertEquals(45, (paint as ThemePaint.Linear).angleDeg)
        // The middle stop follows the drag to its end. The track lies above the add button's row (48 dp), past a 4 dp gap.
        paint = ThemePaint.Linear(45, listOf(GradientStop(0f, red), GradientStop(0.5f, red), GradientStop(1f, red)))
        rule.waitForIdle()
        // 44 dp is half the 48 dp row (24) plus the 4 dp gap (28) plus 16 dp more, so the point
        // sits 16 dp above the gap, where the test expects the track.
        val y = rule.onNodeWithContentDescription("Add stop").fetchSemanticsNode().boundsInRoot.center.y - with(rule.density) { 44.dp.toPx() }
        val width = rule.onRoot().fetchSemanticsNode().size.width.toFloat()
        // Maps a stop offset to a pixel x with a 10 px inset at each end: with a 1000 px root,
        // x(0) = 10, x(0.5) = 505 and x(1) = 990.
        fun x(offset: Float) = 10f + offset * (width - 20f)
        rule.onRoot().performTouchInput {
            down(Offset(x(0.5f), y))
            // Ten moves of 0.03 each carry the pointer from 0.5 to 0.8. The check at 0.75 leaves
            // slack, but it fails if only the first few moves were applied.
            for (i in 1..10) moveTo(Offset(x(0.5f + 0.03f * i), y))
            up()
        }
        rule.waitForIdle()
        val dragged = (paint as ThemePaint.Linear).stops[1].offset
        assertTrue("$dragged", dragged > 0.75f)
    }

    @Test fun validatorCollectsEveryRefusal() {
        // The base theme must pass with no errors, so every error below comes from a changed
        // field.
        assertEquals(emptyList<String>(), CustomThemeValidator.validate(base))
        // Each changed field breaks a different rule, and the check expects a message for every
        // rule, so validate must gather all of them rather than stop at the first.
        val bad = base.copy(
            name = " ",
            tags = listOf("Ok", "fine"),
            palette = ThemePalette(primary = "#FFFFFF", onPrimary = "#12345"),
            bubble = BubbleStyle(radius = 49),
            background = BackgroundStyle.Gradient(ThemePaint.Linear(400, listOf(GradientStop(0.2f, "#000000")))),
        )
        val errors = CustomThemeValidator.validate(bad)
        // Each part is a substring that some message must contain: "needs 2..8 stops" comes from
        // the single-stop gradient and "angleDeg" from the 400 degree angle.
        listOf("name length", "tag 'Ok'", "palette.primary", "palette.onPrimary", "bubble.radius",
            "angleDeg", "needs 2..8 stops").forEach { part -> assertTrue(part, errors.any { part in it }) }
        // An embedded GIF with dimOpacity 2 is expected to fail on both its mime type and its dim.
        val walls = CustomThemeValidator.validate(base.copy(background = BackgroundStyle.Wallpaper(
            WallpaperRef.Embedded("image/gif", "QUJD", dimOpacity = 2f))))
        assertTrue(walls.toString(), walls.any { "mime" in it } && walls.any { "dimOpacity" in it })
    }

    @Test fun codecRoundTripsAndRejectsOtherDocuments() {
        val rich = base.copy(
            tags = listOf("night"),
            background = BackgroundStyle.Wallpaper(WallpaperRef.Local("w1", dimOpacity = 0.3f)),
            bubble = BubbleStyle(radius = 12, self = null),
        )
        // The round trip covers a local wallpaper, a tag and a null self bubble.
        assertEquals(rich, CustomThemeCodec.decode(CustomThemeCodec.encode(rich)))
        // replace swaps every "{", so each nested object gains an unknown "extra" key, and decode
        // must skip all of them.
        assertEquals("Base", CustomThemeCodec.decode(CustomThemeCodec.encode(base).replace("{", "{\"extra\":1,")).name)
        // A changed schema marker, broken JSON and an object lacking the other fields must each
        // make decode throw.
        listOf(CustomThemeCodec.encode(base).replace(CustomTheme.SCHEMA, "other/v9"), "{not json", "{\"name\":\"x\"}")
            .forEach { text -> assertTrue(text, runCatching { CustomThemeCodec.decode(text) }.isFailure) }
    }

    @Test fun importerTellsSignedUnsignedAndRejectedApart() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Each call overwrites the same cache file and passes the importer that file's Uri.
        fun parse(text: String) = ThemeImporter.parse(ctx, Uri.fromFile(File(ctx.cacheDir, "t.json").apply { writeText(text) }))
        val valid = parse(signedThemeJson("Teal"))
        // A valid signature gives a fingerprint of 16 colon-separated groups.
        assertTrue(valid.toString(), valid is ThemeImporter.Outcome.Valid && valid.fingerprint.count { it == ':' } == 15)
        // A tampered or missing signature makes the theme Unsigned with a reason rather than
        // Rejected. Invalid content, text that isn't a theme and a missing file are each Rejected.
        assertEquals("signature does not match", (parse(signedThemeJson("Teal", tamper = true)) as ThemeImporter.Outcome.Unsigned).reason)
        assertEquals("no signature", (parse(CustomThemeCodec.encode(base)) as ThemeImporter.Outcome.Unsigned).reason)
        assertTrue(parse(CustomThemeCodec.encode(base.copy(iconTint = "red"))) is ThemeImporter.Outcome.Rejected)
        assertTrue(parse("hello") is ThemeImporter.Outcome.Rejected)
        assertTrue(ThemeImporter.parse(ctx, Uri.fromFile(File(ctx.cacheDir, "missing"))) is ThemeImporter.Outcome.Rejected)
        // A second import of the same id is kept beside the first, not over it.
        ThemeRepository.init(ctx)
        ThemeImporter.saveNow(base)
        ThemeImporter.saveNow(base.copy(name = "Again"))
        val ids = ThemeRepository.all.value.map { it.id }
        // Both saves carry the id "t1", so two distinct ids mean the second theme was stored under
        // a new id.
        assertEquals(2, ids.size)
        assertNotEquals(ids[0], ids[1])
    }

    @Test fun resolverMapsPaletteShapesAndBackground() {
        val r = CustomThemeResolver.resolve(base.copy(
            isDark = false,
            palette = ThemePalette(primary = "#ff0000"),
            bubble = BubbleStyle(radius = 10, tailRadius = 2, useTailOverride = false),
            background = BackgroundStyle.Solid(ThemePaint.Solid("#00ff00")),
        ))
        // "#ff0000" resolves to Compose's Color.Red.
        assertEquals(Color.Red, r.colorScheme.primary)
        // With isDark false the scheme's background is light, with its red channel above 0.9.
        assertTrue(r.colorScheme.background.red > 0.9f) // light base
        // With useTailOverride false, tailRadius 2 is ignored and the bubble radius of 10 dp is
        // used; the next check, with true, gives 2 dp.
        assertEquals(10.dp, r.style.bubbleTailRadius)
        // A solid background is drawn through a brush factory.
        assertNotNull(r.style.backgroundBrushFactory)
        assertEquals(2.dp, CustomThemeResolver.resolve(base.copy(bubble = BubbleStyle(radius = 10, tailRadius = 2, useTailOverride = true))).style.bubbleTailRadius)
        // WallpaperStore is initialised before a local wallpaper is resolved to a file path.
        io.dortanor.app.ui.theme.custom.wallpaper.WallpaperStore.init(ApplicationProvider.getApplicationContext())
        val wall = CustomThemeResolver.resolve(base.copy(background = BackgroundStyle.Wallpaper(WallpaperRef.Local("w1", 0.4f)))).style
        // The local id "w1" resolves to wallpapers/w1.webp, and its dim is passed through
        // unchanged.
        assertTrue(wall.backgroundWallpaperPath!!.endsWith("wallpapers/w1.webp"))
        assertEquals(0.4f, wall.backgroundWallpaperDim)
        // A catalog wallpaper gets no local path.
        assertEquals(null, CustomThemeResolver.resolve(base.copy(background = BackgroundStyle.Wallpaper(WallpaperRef.Catalog("c1")))).style.backgroundWallpaperPath)
    }
}
