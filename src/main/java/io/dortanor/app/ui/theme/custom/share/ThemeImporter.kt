/*
 * Turns the bytes behind a content URI into one of three outcomes. It gives Rejected when the file
 * cannot be read, decoded or validated, and Unsigned when the theme is valid but has no usable or
 * matching signature. Otherwise it gives Valid, with the signer's key fingerprint. parse never
 * stores anything; saveNow is the only path that writes, so a caller can show the outcome first.
 */
package io.dortanor.app.ui.theme.custom.share

import android.content.Context
import android.net.Uri
import android.util.Base64
import io.dortanor.app.ui.theme.custom.CustomTheme
import io.dortanor.app.ui.theme.custom.CustomThemeCodec
import io.dortanor.app.ui.theme.custom.CustomThemeValidator
import io.dortanor.app.ui.theme.custom.ThemeRepository
import java.security.MessageDigest
import java.util.UUID
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Reads a shared theme file (.scthemecustom / .json), checks it, and saves it on request.
 * A signature covers the theme's JSON encoding with the signature block left out.
 */
object ThemeImporter {

    sealed interface Outcome {
        data class Valid(val theme: CustomTheme, val fingerprint: String) : Outcome
        data class Unsigned(val theme: CustomTheme, val reason: String) : Outcome
        data class Rejected(val reason: String) : Outcome
    }

    fun parse(context: Context, uri: Uri): Outcome {
        val text = runCatching {
            // A null stream from the resolver and any read exception both end as Rejected.
            context.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }
        }.getOrNull() ?: return Outcome.Rejected("Couldn't read the file.")
        val theme = runCatching { CustomThemeCodec.decode(text) }
            .getOrElse { return Outcome.Rejected("Not a theme file: ${it.message}") }
        val errors = CustomThemeValidator.validate(theme)
        // Validation runs before the signature check, so a signed but invalid theme is still
        // rejected.
        if (errors.isNotEmpty()) return Outcome.Rejected(errors.joinToString("\n"))
        val sig = theme.signature ?: return Outcome.Unsigned(theme, "no signature")
        if (!sig.alg.equals("ed25519", ignoreCase = true)) {
            return Outcome.Unsigned(theme, "unsupported signature algorithm ${sig.alg}")
        }
        // Any throw inside, such as malformed Base64 or a key shorter than the 32 bytes read from
        // offset 0, makes ok null and reports a mismatch instead of crashing.
        val ok = runCatching {
            val key = Base64.decode(sig.publicKey, Base64.DEFAULT)
            val signer = Ed25519Signer()
            signer.init(false, Ed25519PublicKeyParameters(key, 0))
            // The verified body is the theme re-encoded with signature null, so it matches only if
            // CustomThemeCodec.encode yields the same bytes the signer signed.
            val body = CustomThemeCodec.encode(theme.copy(signature = null)).toByteArray(Charsets.UTF_8)
            signer.update(body, 0, body.size)
            signer.verifySignature(Base64.decode(sig.value, Base64.DEFAULT)) to key
        }.getOrNull()
        if (ok == null || !ok.first) return Outcome.Unsigned(theme, "signature does not match")
        return Outcome.Valid(theme, fingerprintOf(ok.second))
    }

    /** Saves [theme]; an id already used by another theme gets a fresh one so nothing is overwritten. */
    fun saveNow(theme: CustomTheme) {
        // Importing the same file twice therefore leaves two copies under different ids.
        val toSave = if (ThemeRepository.get(theme.id) != null) theme.copy(id = UUID.randomUUID().toString()) else theme
        ThemeRepository.save(toSave)
    }

    /** First 16 bytes of the key's SHA-256, as colon-separated hex pairs. */
    private fun fingerprintOf(publicKey: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(publicKey).take(16)
            .joinToString(":") { "%02x".format(it) }
}
