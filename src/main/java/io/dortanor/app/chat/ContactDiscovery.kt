package io.dortanor.app.chat

import android.content.Context
import android.provider.ContactsContract
import io.dortanor.app.net.ContactMatchRequest
import io.dortanor.app.net.NetworkModule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.security.MessageDigest

/**
 * Discover App users from phone contacts via hashed match.
 *
 * Raw contact emails/phones are not sent; only SHA-256(salt || normalized)
 * hashes go to the server.
 */
object ContactDiscovery {

    /** Fixed salt prepended to every hashed identifier. */
    private const val SALT = "dortanor-discovery-v1"

    data class Match(
        val userId: String,
        val displayName: String,
        val username: String?,
        val avatarId: String?,
        val localLabel: String,
    )

    /** One contact identifier: the raw value from the contact book and its normalized form. */
    internal data class LocalId(val original: String, val normalized: String)

    /** Collect email + phone identifiers from the device's contact book. */
    internal fun collectLocal(context: Context): List<LocalId> {
        val ids = mutableListOf<LocalId>()

        // Emails
        val cr = context.contentResolver
        cr.query(
            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Email.ADDRESS),
            null, null, null,
        )?.use { c ->
            while (c.moveToNext()) {
                c.getString(0)?.takeIf(String::isNotBlank)?.let { raw ->
                    val n = raw.trim().lowercase()
                    ids.add(LocalId(raw, n))
                }
            }
        }

        // Phones (only numbers with a leading '+' are kept)
        cr.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
            null, null, null,
        )?.use { c ->
            while (c.moveToNext()) {
                val raw = c.getString(0)?.takeIf(String::isNotBlank) ?: continue
                val n = normalizePhone(raw) ?: continue
                ids.add(LocalId(raw, n))
            }
        }

        /**
         * Keeps the first identifier for each normalized value. Emails are collected before
         * phones, so one hash is sent per distinct identifier.
         */
        return ids.distinctBy { it.normalized }
    }

    /** Keeps only '+' and digits; returns null unless the result starts with '+'. */
    private fun normalizePhone(raw: String): String? {
        // Example: "+1 (555) 010-2000" becomes "+15550102000"; "555-0100" has no '+' and is
        // dropped.
        val trimmed = raw.filter { it == '+' || it.isDigit() }
        if (trimmed.startsWith('+')) return trimmed
        return null
    }

    /** SHA-256(salt || normalized) as lowercase hex. */
    internal fun hash(normalized: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        // The salt must go in before the identifier; reversing the order changes every hash.
        md.update(SALT.toByteArray(Charsets.UTF_8))
        md.update(normalized.toByteArray(Charsets.UTF_8))
        // Masking to 0..255 gives two hex digits per byte, so the 32-byte digest becomes 64
        // characters.
        return md.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    private const val MAX_HASHES_PER_CALL = 2000

    /**
     * Query the server with all local identifiers' hashes and return
     * matched users. Batched to `MAX_HASHES_PER_CALL` per request.
     */
    suspend fun run(context: Context): List<Match> = withContext(Dispatchers.IO) {
        val local = collectLocal(context)
        // With no identifiers, no request is made.
        if (local.isEmpty()) return@withContext emptyList()

        val hashes = local.associate { hash(it.normalized) to it.original }

        val matched = mutableListOf<Match>()
        // Example: 4500 hashes are sent as three requests of 2000, 2000 and 500.
        for (chunk in hashes.keys.chunked(MAX_HASHES_PER_CALL)) {
            // An exception here leaves run, and matches from earlier chunks are not returned.
            val resp = NetworkModule.api.contactMatch(ContactMatchRequest(chunk))
            for (dto in resp.matches) {
                matched.add(Match(
                    userId = dto.userId,
                    displayName = dto.displayName,
                    username = dto.username,
                    avatarId = dto.avatarId,
                    localLabel = "",
                ))
            }
        }
        matched
    }
}
