/*
 * Defines top-level Compose colour constants for the built-in palettes, four blocks of which two
 * are dark and two are light. Each block gives primary, text, background, surface and muted roles,
 * and all but the first add on-primary, secondary and accent. The literals are 0xAARRGGBB Longs
 * with alpha first, unlike the #rrggbbaa strings parseHexColor reads. Every one starts with FF, so
 * all are fully opaque.
 */
package io.dortanor.app.ui.theme

import androidx.compose.ui.graphics.Color

// Manhattan Gold (dark).
val dortanorGold = Color(0xFFC9A227)
val dortanorGoldMuted = Color(0xFF8C7A3E)
val dortanorBlack = Color(0xFF000000)
val dortanorTextOnDark = Color(0xFFF2F2F2)
val dortanorSurfaceDark = Color(0xFF1E1E1E)
val dortanorSurfaceDarkElev = Color(0xFF2A2A2A)
val dortanorTextMutedDark = Color(0xFFA0A0A0)

// Prague Blush (light).
val praguePrimary = Color(0xFFB94A64)
val pragueOnPrimary = Color(0xFFFFFFFF)
val pragueSecondary = Color(0xFFE091A3)
val pragueAccent = Color(0xFF8E3B4E)
val pragueTextOn = Color(0xFF2B1A1F)
val pragueBg = Color(0xFFFFF5F7)
val pragueSurface = Color(0xFFFFFFFF)
val pragueSurfaceElev = Color(0xFFFBE6EB)
val pragueTextMuted = Color(0xFF7A5A62)

// Kyoto Wisteria (light).
val kyotoPrimary = Color(0xFF7B5EA7)
val kyotoOnPrimary = Color(0xFFFFFFFF)
val kyotoSecondary = Color(0xFFB39DDB)
val kyotoAccent = Color(0xFF5C8A4F)
val kyotoTextOn = Color(0xFF2A2238)
val kyotoBg = Color(0xFFF7F3FB)
val kyotoSurface = Color(0xFFFFFFFF)
val kyotoSurfaceElev = Color(0xFFEDE5F6)
val kyotoTextMuted = Color(0xFF6E6480)

// Moscow Nights (dark).
val moscowPrimary = Color(0xFFE0524A)
val moscowOnPrimary = Color(0xFFFFFFFF)
val moscowSecondary = Color(0xFF5C6BC0)
val moscowAccent = Color(0xFFD4AF37)
val moscowTextOn = Color(0xFFEDEBF5)
val moscowBg = Color(0xFF0D1021)
val moscowSurface = Color(0xFF161A30)
val moscowSurfaceElev = Color(0xFF20253F)
val moscowTextMuted = Color(0xFF9A9CB5)
