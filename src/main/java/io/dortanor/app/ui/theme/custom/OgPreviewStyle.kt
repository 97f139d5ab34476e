/*
 * Optional styling values for a preview, each null unless set.
 */
package io.dortanor.app.ui.theme.custom

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, omitted fields decode to their null defaults.
 */
@Serializable
data class OgPreviewStyle(
    val background: ThemePaint? = null,
    val border: ThemePaint? = null,
    val borderWidth: Int? = null,
    val titleColor: String? = null,
    val bodyColor: String? = null,
    val urlColor: String? = null,
    val radius: Int? = null,
)
