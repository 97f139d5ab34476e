/*
 * Picks the app's color scheme and matching style from the theme preference, the stored custom
 * themes and the system dark mode, then provides them with the typography preferences to
 * everything inside. Each preference and the theme list are collected as Compose state, so any
 * change recomposes and re-resolves the theme. The resolved background also sets the status and
 * navigation bar icon tint. The content is placed inside a full-size box that paints the style's
 * backdrop.
 */
package io.dortanor.app.ui.theme

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import io.dortanor.app.ui.theme.custom.CustomThemeResolver
import io.dortanor.app.ui.theme.custom.ThemeRepository

/**
 * Dark scheme used for Dark, for System when the device is dark, and as the Custom fallback;
 * tertiary is left to the Material3 default.
 */
private val ManhattanGoldColors = darkColorScheme(
    primary = dortanorGold,
    onPrimary = dortanorBlack,
    secondary = dortanorGoldMuted,
    onSecondary = dortanorBlack,
    background = dortanorBlack,
    onBackground = dortanorTextOnDark,
    surface = dortanorSurfaceDark,
    onSurface = dortanorTextOnDark,
    surfaceVariant = dortanorSurfaceDarkElev,
    onSurfaceVariant = dortanorTextMutedDark
)

/**
 * Light scheme used for Light and for System when the device is light.
 */
private val PragueBlushColors = lightColorScheme(
    primary = praguePrimary,
    onPrimary = pragueOnPrimary,
    secondary = pragueSecondary,
    onSecondary = pragueOnPrimary,
    tertiary = pragueAccent,
    onTertiary = pragueTextOn,
    background = pragueBg,
    onBackground = pragueTextOn,
    surface = pragueSurface,
    onSurface = pragueTextOn,
    surfaceVariant = pragueSurfaceElev,
    onSurfaceVariant = pragueTextMuted
)

private val KyotoWisteriaColors = lightColorScheme(
    primary = kyotoPrimary,
    onPrimary = kyotoOnPrimary,
    secondary = kyotoSecondary,
    onSecondary = kyotoOnPrimary,
    tertiary = kyotoAccent,
    onTertiary = kyotoTextOn,
    background = kyotoBg,
    onBackground = kyotoTextOn,
    surface = kyotoSurface,
    onSurface = kyotoTextOn,
    surfaceVariant = kyotoSurfaceElev,
    onSurfaceVariant = kyotoTextMuted
)

/**
 * Only MoscowNights uses this scheme; its onTertiary reuses the onPrimary color.
 */
private val MoscowNightsColors = darkColorScheme(
    primary = moscowPrimary,
    onPrimary = moscowOnPrimary,
    secondary = moscowSecondary,
    onSecondary = moscowOnPrimary,
    tertiary = moscowAccent,
    onTertiary = moscowOnPrimary,
    background = moscowBg,
    onBackground = moscowTextOn,
    surface = moscowSurface,
    onSurface = moscowTextOn,
    surfaceVariant = moscowSurfaceElev,
    onSurfaceVariant = moscowTextMuted
)

@Composable
fun DortanorTheme(content: @Composable () -> Unit) {
    // These values are read before the when below, so a change in any of them triggers a
    // recomposition that picks the theme again.
    val choice by ThemePreference.choice.collectAsState()
    val customId by ThemePreference.customId.collectAsState()
    val customThemes by ThemeRepository.all.collectAsState()
    val systemDark = isSystemInDarkTheme()
    val fontFamily by TypographyPreference.family.collectAsState()
    val scale by TypographyPreference.scale.collectAsState()

    // Each branch yields the colors and the style as one pair, so a style never appears with
    // another theme's colors.
    val (colors, style) = when (choice) {
        ThemeChoice.System -> if (systemDark) ManhattanGoldColors to ManhattanGoldStyle
                               else PragueBlushColors to PragueBlushStyle
        ThemeChoice.Light -> PragueBlushColors to PragueBlushStyle
        ThemeChoice.Dark -> ManhattanGoldColors to ManhattanGoldStyle
        ThemeChoice.MoscowNights -> MoscowNightsColors to MoscowNightsStyle
        ThemeChoice.KyotoWisteria -> KyotoWisteriaColors to KyotoWisteriaStyle
        ThemeChoice.Custom -> {
            // Null when no custom id is stored or no stored theme has that id; with duplicate ids
            // the first match wins.
            val target = customId?.let { id -> customThemes.firstOrNull { it.id == id } }
            val resolved = target?.let { CustomThemeResolver.resolve(it) }
            // A missing theme or a null result from the resolver falls back to ManhattanGold
            // rather than failing.
            if (resolved != null) resolved.colorScheme to resolved.style
            else ManhattanGoldColors to ManhattanGoldStyle
        }
    }
    // Status and navigation bar icons follow the luminance of the resolved
    // scheme's background: light backgrounds get dark icons.
    val view = LocalView.current
    // Skipped in edit mode, as in tooling previews, where the view is not attached to a real app
    // window.
    if (!view.isInEditMode) {
        // Luminance runs from 0 to 1, so a white background (1.0) gives true and dark icons, and a
        // black one (0.0) gives false and light icons.
        val lightBars = colors.background.luminance() > 0.5f
        // SideEffect runs after each successful composition, so the bars only change once the new
        // scheme has been applied.
        SideEffect {
            // If the view's context is not an Activity, there is no window to reach, and the bars
            // stay unchanged.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            val controller = WindowCompat.getInsetsController(window, view)
            controller.isAppearanceLightStatusBars = lightBars
            controller.isAppearanceLightNavigationBars = lightBars
        }
    }

    // Paints the style's backdrop behind the content; a size-aware brush
    // factory takes precedence over a fixed brush.
    MaterialTheme(
        colorScheme = colors,
        typography = DortanorTypography.themed(
            fontFamily.toFontFamily(),
            scale
        ),
        content = {
            CompositionLocalProvider(
                LocalDortanorStyle provides style,
                LocalContentColor provides colors.onBackground
            ) {
                val backgroundBrushFactory = style.backgroundBrushFactory
                val backgroundBrush = style.backgroundBrush
                // The plain background color is painted first and the brush is drawn on top, so a
                // brush with transparency lets that color show through.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(colors.background)
                        .then(
                            if (backgroundBrushFactory != null) {
                                Modifier.drawBehind {
                                    // The factory is called with the current size on every draw,
                                    // so a gradient stretches to the box whenever its size
                                    // changes.
                                    drawRect(
                                        brush = backgroundBrushFactory(
                                            size.width,
                                            size.height
                                        )
                                    )
                                }
                            } else if (backgroundBrush != null) {
                                Modifier.drawBehind {
                                    drawRect(brush = backgroundBrush)
                                }
                            } else Modifier
                        ),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The content sits at the top start of the full-size box, above the backdrop.
                    content()
                }
            }
        }
    )
}
