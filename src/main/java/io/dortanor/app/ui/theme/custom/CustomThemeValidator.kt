/*
 * Checks a CustomTheme against fixed limits and formats and reports each violation as a readable
 * message. validate first checks the top-level fields, then each optional section that is present.
 * Colors, paints, radii and borders go to shared helpers, which all append to the one mutable list
 * created per call. Each label carries a dotted path such as "bubble.self.fill", so a message
 * names the exact field. Null sections and null values are skipped rather than reported, and
 * nothing is kept between calls.
 */
package io.dortanor.app.ui.theme.custom

/**
 * Pure, Android-free validation pass for a [CustomTheme].
 * Returns the list of human-readable error strings
 * (empty when valid). All errors are collected instead of
 * stopping at the first.
 */
object CustomThemeValidator {

    /**
     * Length limits compare against String.length, so they count UTF-16 chars, not bytes.
     */
    private const val MAX_NAME = 64
    private const val MAX_AUTHOR = 64
    private const val MAX_DESCRIPTION = 280
    private const val MAX_TAGS = 8
    private const val MAX_TAG_LEN = 24
    private const val MAX_RADIUS_DP = 48
    private const val MAX_BORDER_DP = 4
    private const val MAX_GRADIENT_STOPS = 8
    private const val MIN_GRADIENT_STOPS = 2
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes, compared against the estimated decoded size of an
     * embedded wallpaper, not the base64 text length.
     */
    private const val MAX_EMBEDDED_BYTES = 2 * 1024 * 1024

    /**
     * Tags may hold only lowercase letters, digits and hyphens: "dark-mode" passes, while "Dark"
     * and "dark_mode" fail.
     */
    private val TAG_RE = Regex("^[a-z0-9-]+$")
    /**
     * Only lowercase hex digits match, so "#ff0000" and "#ff000080" pass while "#FF0000", "#f00"
     * and "ff0000" are rejected.
     */
    private val HEX_RE = Regex("^#[0-9a-f]{6}([0-9a-f]{2})?$")

    fun validate(theme: CustomTheme): List<String> {
        val errors = mutableListOf<String>()

        // isBlank treats both "" and whitespace-only ids as missing.
        if (theme.id.isBlank()) {
            errors += "id must not be blank"
        }
        // A whitespace-only name and a 65-char name produce the same single message.
        if (theme.name.isBlank() || theme.name.length > MAX_NAME) {
            errors += "name length must be 1..$MAX_NAME"
        }
        if (theme.author != null && theme.author!!.length > MAX_AUTHOR) {
            errors += "author length must be ≤ $MAX_AUTHOR"
        }
        if (theme.description != null && theme.description!!.length > MAX_DESCRIPTION) {
            errors += "description length must be ≤ $MAX_DESCRIPTION"
        }
        // The count is checked apart from the per-tag loop, so ten invalid tags yield eleven
        // errors.
        if (theme.tags.size > MAX_TAGS) {
            errors += "at most $MAX_TAGS tags"
        }
        theme.tags.forEach { tag ->
            if (tag.length !in 1..MAX_TAG_LEN || !TAG_RE.matches(tag)) {
                // An empty tag fails the length range before the regex is consulted.
                errors += "tag '$tag' must match [a-z0-9-] and be 1..$MAX_TAG_LEN chars"
            }
        }

        // A section is checked only when present, and every one of its colors goes through
        // checkHex, which skips nulls.
        theme.palette?.let { p ->
            checkHex("palette.primary", p.primary, errors)
            checkHex("palette.onPrimary", p.onPrimary, errors)
            checkHex("palette.secondary", p.secondary, errors)
            checkHex("palette.onSecondary", p.onSecondary, errors)
            checkHex("palette.background", p.background, errors)
            checkHex("palette.onBackground", p.onBackground, errors)
            checkHex("palette.surface", p.surface, errors)
            checkHex("palette.onSurface", p.onSurface, errors)
            checkHex("palette.surfaceVariant", p.surfaceVariant, errors)
            checkHex("palette.onSurfaceVariant", p.onSurfaceVariant, errors)
        }

        theme.bubble?.let { b ->
            checkRadius("bubble.radius", b.radius, errors)
            checkRadius("bubble.tailRadius", b.tailRadius, errors)
            b.self?.let { validateSide("bubble.self", it, errors) }
            b.other?.let { validateSide("bubble.other", it, errors) }
        }
        theme.replyQuote?.let { r ->
            validatePaint("replyQuote.background", r.background, errors)
            validatePaint("replyQuote.accentBar", r.accentBar, errors)
            checkHex("replyQuote.titleColor", r.titleColor, errors)
            checkHex("replyQuote.bodyColor", r.bodyColor, errors)
        }
        theme.ogPreview?.let { o ->
            validatePaint("ogPreview.background", o.background, errors)
            validatePaint("ogPreview.border", o.border, errors)
            checkBorder("ogPreview.borderWidth", o.borderWidth, errors)
            checkHex("ogPreview.titleColor", o.titleColor, errors)
            checkHex("ogPreview.bodyColor", o.bodyColor, errors)
            checkHex("ogPreview.urlColor", o.urlColor, errors)
            checkRadius("ogPreview.radius", o.radius, errors)
        }
        theme.composer?.let { c ->
            validatePaint("composer.container", c.container, errors)
            validatePaint("composer.fieldContainer", c.fieldContainer, errors)
            validatePaint("composer.fieldBorder", c.fieldBorder, errors)
            checkBorder("composer.fieldBorderWidth", c.fieldBorderWidth, errors)
            checkHex("composer.placeholderColor", c.placeholderColor, errors)
            checkHex("composer.cursorColor", c.cursorColor, errors)
            checkHex("composer.textColor", c.textColor, errors)
            checkRadius("composer.radius", c.radius, errors)
            checkRadius("composer.fieldRadius", c.fieldRadius, errors)
        }
        // iconTint is checked on its own, outside any section.
        checkHex("iconTint", theme.iconTint, errors)

        // Solid and Gradient wrappers both defer to validatePaint, so the paint's own kind decides
        // which rules apply.
        theme.background?.let { bg ->
            when (bg) {
                is BackgroundStyle.Solid -> validatePaint("background.paint", bg.paint, errors)
                is BackgroundStyle.Gradient -> validatePaint("background.paint", bg.paint, errors)
                is BackgroundStyle.Wallpaper -> validateWallpaper(bg.wallpaper, errors)
            }
        }

        // Messages appear in the order the checks run above.
        return errors
    }

    /**
     * Fill and border may each be absent; validatePaint and checkBorder return early on null.
     */
    private fun validateSide(label: String, s: BubbleSide, errors: MutableList<String>) {
        validatePaint("$label.fill", s.fill, errors)
        validatePaint("$label.border", s.border, errors)
        checkBorder("$label.borderWidth", s.borderWidth, errors)
        checkHex("$label.textColor", s.textColor, errors)
    }

    private fun validatePaint(label: String, p: ThemePaint?, errors: MutableList<String>) {
        if (p == null) return
        // Linear and Radial both end in checkStops, after their own geometry checks.
        when (p) {
            is ThemePaint.Solid -> checkHex(label, p.color, errors)
            is ThemePaint.Linear -> {
                // The range is inclusive and integer, so 360 is rejected even though it equals 0
                // degrees.
                if (p.angleDeg !in 0..359) {
                    errors += "$label.angleDeg must be 0..359 (got ${p.angleDeg})"
                }
                checkStops(label, p.stops, errors)
            }
            is ThemePaint.Radial -> {
                // The center is given as fractions of the area, e.g. (0.5, 0.5) for the middle.
                if (p.center.x !in 0f..1f || p.center.y !in 0f..1f) {
                    errors += "$label.center must be in [0,1]×[0,1]"
                }
                // Both ends are inclusive: 0.1 and 2.0 pass, 0.09 fails.
                if (p.radius !in 0.1f..2.0f) {
                    errors += "$label.radius must be in [0.1, 2.0]"
                }
                checkStops(label, p.stops, errors)
            }
        }
    }

    private fun checkStops(label: String, stops: List<GradientStop>, errors: MutableList<String>) {
        // The early return skips offset and color checks, so a single-stop gradient yields exactly
        // one message.
        if (stops.size !in MIN_GRADIENT_STOPS..MAX_GRADIENT_STOPS) {
            errors += "$label needs $MIN_GRADIENT_STOPS..$MAX_GRADIENT_STOPS stops (got ${stops.size})"
            return
        }
        // Exact float comparison: 0.0001 for the first stop fails.
        if (stops.first().offset != 0f) errors += "$label first stop offset must be 0.0"
        if (stops.last().offset != 1f) errors += "$label last stop offset must be 1.0"
        // prev starts below any valid offset, so the first stop never trips the ordering test;
        // equal offsets such as 0.0, 0.5, 0.5, 1.0 pass.
        var prev = -1f
        for ((i, s) in stops.withIndex()) {
            if (s.offset !in 0f..1f) errors += "$label stop[$i].offset must be in [0,1]"
            if (s.offset < prev) errors += "$label stops must be non-decreasing"
            prev = s.offset
            checkHex("$label.stops[$i].color", s.color, errors)
        }
    }

    private fun validateWallpaper(ref: WallpaperRef, errors: MutableList<String>) {
        // These two ranges apply to every wallpaper kind before the variant-specific checks.
        if (ref.dimOpacity !in 0f..1f) errors += "wallpaper.dimOpacity must be in [0,1]"
        if (ref.blurRadiusDp !in 0..40) errors += "wallpaper.blurRadiusDp must be in 0..40"
        when (ref) {
            is WallpaperRef.Catalog -> {
                if (ref.id.isBlank()) errors += "wallpaper.id must not be blank"
            }
            is WallpaperRef.Local -> {
                if (ref.id.isBlank()) errors += "wallpaper.id must not be blank"
            }
            is WallpaperRef.Embedded -> {
                // The mime type must equal one of the three strings exactly.
                if (ref.mime !in setOf("image/webp", "image/jpeg", "image/png")) {
                    errors += "wallpaper.mime must be image/webp|jpeg|png"
                }
                // The size is estimated from the text length, so the data is never decoded here.
                val decoded = decodedBase64Size(ref.data)
                if (decoded > MAX_EMBEDDED_BYTES) {
                    errors += "embedded wallpaper exceeds 2 MB after base64 decode"
                }
            }
        }
    }

    /**
     * A null value means unset and produces no message.
     */
    private fun checkHex(label: String, value: String?, errors: MutableList<String>) {
        if (value == null) return
        if (!HEX_RE.matches(value)) {
            errors += "$label must be #rrggbb or #rrggbbaa (got '$value')"
        }
    }

    /**
     * Inclusive range 0..48: 48 passes, 49 and any negative value fail.
     */
    private fun checkRadius(label: String, value: Int?, errors: MutableList<String>) {
        if (value == null) return
        if (value !in 0..MAX_RADIUS_DP) {
            errors += "$label must be 0..$MAX_RADIUS_DP dp (got $value)"
        }
    }

    /**
     * Inclusive range 0..4 dp, so 5 or a negative width fails.
     */
    private fun checkBorder(label: String, value: Int?, errors: MutableList<String>) {
        if (value == null) return
        if (value !in 0..MAX_BORDER_DP) {
            errors += "$label must be 0..$MAX_BORDER_DP dp (got $value)"
        }
    }

    /** Approximate decoded byte count from a base64 string without
     * actually decoding it. */
    private fun decodedBase64Size(b64: String): Int {
        // Each 4 base64 chars carry 3 bytes, less one per '=': "AAAA" gives 4*3/4 - 0 = 3, "AAA="
        // gives 2, "AA==" gives 1. Every '=' in the string is counted, not only trailing ones.
        val s = b64.trim()
        val padding = s.count { it == '=' }
        return (s.length * 3 / 4) - padding
    }
}
