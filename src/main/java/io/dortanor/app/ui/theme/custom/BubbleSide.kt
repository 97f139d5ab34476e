package io.dortanor.app.ui.theme.custom

import kotlinx.serialization.Serializable

/** One bubble side's paint block; every field is optional and defaults to null. */
@Serializable
data class BubbleSide(
    val fill: ThemePaint? = null,
    val border: ThemePaint? = null,
    val borderWidth: Int? = null,
    val textColor: String? = null,
)
