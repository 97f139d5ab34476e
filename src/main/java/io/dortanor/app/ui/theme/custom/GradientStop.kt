/*
 * Serializable gradient color stop: an offset paired with a color string.
 */
package io.dortanor.app.ui.theme.custom

import kotlinx.serialization.Serializable

@Serializable
data class GradientStop(
    val offset: Float,
    val color: String,
)
