/*
 * Serializable holder for two optional paints and two optional colour strings.
 */
package io.dortanor.app.ui.theme.custom

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so decoded input may omit any of them.
 */
@Serializable
data class ReplyQuoteStyle(
    val background: ThemePaint? = null,
    val accentBar: ThemePaint? = null,
    val titleColor: String? = null,
    val bodyColor: String? = null,
)
