package io.dortanor.app.ui.theme.custom

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A paint definition for a single zone of the theme canvas, serialised as a
 * sealed-class hierarchy.
 */
@Serializable
sealed interface ThemePaint {
    /** Hex colour that stands in for this paint when only a single colour can be used. */
    val primaryHex: String

    @Serializable
    @SerialName("solid")
    data class Solid(val color: String) : ThemePaint {
        override val primaryHex: String get() = color
    }

    @Serializable
    @SerialName("linear")
    data class Linear(
        val angleDeg: Int,
        val stops: List<GradientStop>,
    ) : ThemePaint {
        /**
         * Uses the first stop as the single colour; an empty stops list throws
         * NoSuchElementException here.
         */
        override val primaryHex: String get() = stops.first().color
    }

    @Serializable
    @SerialName("radial")
    data class Radial(
        val center: Point,
        val radius: Float,
        val stops: List<GradientStop>,
    ) : ThemePaint {
        /**
         * Same rule as Linear: the first stop stands in, and empty stops throw.
         */
        override val primaryHex: String get() = stops.first().color
    }
}
