/*
 * Serializable bubble style settings; every field except useTailOverride defaults to null, so any
 * field can be omitted when decoding.
 */
package io.dortanor.app.ui.theme.custom

import kotlinx.serialization.Serializable

@Serializable
data class BubbleStyle(
    val self: BubbleSide? = null,
    val other: BubbleSide? = null,
    val radius: Int? = null,
    val tailRadius: Int? = null,
    val useTailOverride: Boolean = true
)
