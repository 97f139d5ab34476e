package io.dortanor.app.profile

/**
 * Initials for an avatar placeholder: first letters of the first and last names, else of the
 * display name's first two words. Avatar shows at most two characters and "?" when blank.
 */
fun initialsOf(first: String?, last: String?, display: String?): String {
    val names = listOf(first, last).mapNotNull { it?.trim()?.firstOrNull() }
    if (names.isNotEmpty()) return names.joinToString("").uppercase()
    return display.orEmpty().trim().split(Regex("\\s+")).mapNotNull { it.firstOrNull() }
        .take(2).joinToString("").uppercase()
}
