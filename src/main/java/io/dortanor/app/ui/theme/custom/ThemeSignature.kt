package io.dortanor.app.ui.theme.custom

import kotlinx.serialization.Serializable

/**
 * Signature block on a [CustomTheme].
 *
 *  - [alg]: algorithm name.
 *  - [publicKey]: the signer's public key.
 *  - [value]: the signature value.
 *
 * This model only carries the fields; signing and verification happen
 * elsewhere.
 */
@Serializable
data class ThemeSignature(
    val alg: String,
    val publicKey: String,
    val value: String,
)
