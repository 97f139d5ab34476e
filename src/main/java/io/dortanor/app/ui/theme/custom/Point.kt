/*
 * Holds an x and y float coordinate pair that kotlinx.serialization can encode and decode.
 */
package io.dortanor.app.ui.theme.custom

import kotlinx.serialization.Serializable

@Serializable
data class Point(
    val x: Float,
    val y: Float,
)
