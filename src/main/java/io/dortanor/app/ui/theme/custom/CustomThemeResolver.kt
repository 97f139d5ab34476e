/*
 * Maps a CustomTheme onto a Material colour scheme and the app's DortanorStyle. Colours start from
 * the stock dark or light scheme chosen by isDark, and each palette role that is set replaces its
 * default. The style starts from DortanorStyle() defaults and takes the bubble, composer and icon
 * tokens. The background case then adds either a brush factory or a wallpaper file path. A palette
 * or text hex that parseHexColor rejects throws out of resolve, because nothing here catches it.
 */
package io.dortanor.app.ui.theme.custom

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.unit.dp
import io.dortanor.app.ui.theme.DortanorStyle
import io.dortanor.app.ui.theme.custom.pickers.toBrush
import io.dortanor.app.ui.theme.custom.wallpaper.WallpaperStore

/**
 * Turns a [CustomTheme] into a Material [ColorScheme] plus a [DortanorStyle]. Pure and cheap, so it
 * can run on every recomposition.
 */
object CustomThemeResolver {

    data class Resolved(val colorScheme: ColorScheme, val style: DortanorStyle)

    fun resolve(theme: CustomTheme): Resolved {
        val base = if (theme.isDark) darkColorScheme() else lightColorScheme()
        val p = theme.palette
        /**
         * With no palette the base scheme is used as it is. With a palette, each null role keeps
         * its base value.
         */
        val colors = if (p == null) base else base.copy(
            primary = p.primary?.let(::parseHexColor) ?: base.primary,
            onPrimary = p.onPrimary?.let(::parseHexColor) ?: base.onPrimary,
            secondary = p.secondary?.let(::parseHexColor) ?: base.secondary,
            onSecondary = p.onSecondary?.let(::parseHexColor) ?: base.onSecondary,
            background = p.background?.let(::parseHexColor) ?: base.background,
            onBackground = p.onBackground?.let(::parseHexColor) ?: base.onBackground,
            surface = p.surface?.let(::parseHexColor) ?: base.surface,
            onSurface = p.onSurface?.let(::parseHexColor) ?: base.onSurface,
            surfaceVariant = p.surfaceVariant?.let(::parseHexColor) ?: base.surfaceVariant,
            onSurfaceVariant = p.onSurfaceVariant?.let(::parseHexColor) ?: base.onSurfaceVariant,
        )

        val d = DortanorStyle()
        val bubble = theme.bubble
        val self = bubble?.self
        val other = bubble?.other
        val composer = theme.composer
        /**
         * A bubble radius of 12 becomes 12.dp, and no bubble or no radius keeps the default. With
         * radius 12, useTailOverride true and tailRadius 4, the tail is 4.dp. With the override
         * false, the tail is 12.dp whatever tailRadius holds.
         */
        val radius = bubble?.radius?.dp ?: d.bubbleRadius
        // The tail corner follows the main radius unless the theme asks for its own.
        val tail = if (bubble?.useTailOverride == true) bubble.tailRadius?.dp ?: radius else radius
        /**
         * One border applies to both sides: the own side's width and paint win, and the other
         * side's values are used only where the own side's are null.
         */
        val borderWidth = self?.borderWidth ?: other?.borderWidth
        val borderPaint = self?.border ?: other?.border

        /**
         * Fills and composer containers are flattened to one colour through toDegradedColor, which
         * reads only the paint's primaryHex. The full fill paints also pass through as
         * ownBubblePaint and otherBubblePaint. Unset sides leave these fields null.
         */
        var style = d.copy(
            bubbleRadius = radius,
            bubbleTailRadius = tail,
            composerRadius = composer?.radius?.dp ?: d.composerRadius,
            composerFieldRadius = composer?.fieldRadius?.dp ?: d.composerFieldRadius,
            bubbleBorderWidth = borderWidth?.dp ?: d.bubbleBorderWidth,
            bubbleBorderColor = borderPaint?.toDegradedColor() ?: d.bubbleBorderColor,
            ownBubbleBg = self?.fill?.toDegradedColor(),
            otherBubbleBg = other?.fill?.toDegradedColor(),
            ownBubbleTextOverride = self?.textColor?.let(::parseHexColor),
            otherBubbleTextOverride = other?.textColor?.let(::parseHexColor),
            ownBubblePaint = self?.fill,
            otherBubblePaint = other?.fill,
            composerContainer = composer?.container?.toDegradedColor(),
            composerFieldContainer = composer?.fieldContainer?.toDegradedColor(),
            iconTint = theme.iconTint?.let(::parseHexColor),
        )
        /**
         * Solid and Gradient both store a factory that builds the brush at draw time from the
         * target width and height, so the paint is sized to whatever area it fills.
         */
        when (val bg = theme.background) {
            is BackgroundStyle.Solid -> style = style.copy(backgroundBrushFactory = { w, h -> bg.paint.toBrush(w, h) })
            is BackgroundStyle.Gradient -> style = style.copy(backgroundBrushFactory = { w, h -> bg.paint.toBrush(w, h) })
            is BackgroundStyle.Wallpaper -> {
                // Only a local wallpaper has a file on this device to draw.
                val ref = bg.wallpaper
                if (ref is WallpaperRef.Local) {
                    style = style.copy(
                        backgroundWallpaperPath = WallpaperStore.fileFor(ref.id).absolutePath,
                        backgroundWallpaperDim = ref.dimOpacity,
                    )
                }
            }
            // With no background, the style keeps the defaults' background fields.
            null -> Unit
        }
        return Resolved(colors, style)
    }
}
