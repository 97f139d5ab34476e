/*
 * Seals a message once under a random AES-256-GCM content key (CEK) and wraps that key separately
 * for each device through an ephemeral X25519 exchange and HKDF-SHA256, always adding an escrow
 * wrap. encrypt builds the body and the packed wraps blob through wrapForDevice and packWraps.
 * decryptForDevice and recoverCekForDevice go the other way: they parse the blob through
 * parseWraps, rebuild the same HKDF salt and info, and open the entry stored under the caller's
 * device id. recoverCekForDevice, wrapCekForRecipient and decryptWithExtraWrap form a side path,
 * where a recovered CEK is wrapped as a loose triple for another key and later opened together
 * with the body. The decrypt paths report bad input or failed tags as null, while the encrypt
 * paths throw.
 */
package io.dortanor.app.crypto

import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * Per-message E2E encryption.
 *
 * Layout of `body`:    nonce(12) + ciphertext + tag(16) — total = 28 + len
 * Layout of `wraps`:   version(1, =1) + recipient_count(2, BE) + recipient_count × wrap
 * Layout of one wrap:  device_id(16) + ephemeral_pub(32) + wrap_nonce(12) + wrapped_cek(48)
 *
 * Wrapped CEK uses ECDH(ephemeral_priv, recipient_pub) -> X25519 -> HKDF-SHA256 ->
 * AES-256-GCM without AAD.
 *
 * The escrow recipient is added with the all-zero device id.
 */
object MessageCrypto {

    private const val CEK_BYTES = 32
    private const val GCM_NONCE = 12
    private const val GCM_TAG_BITS = 128
    private const val WRAP_VERSION: Byte = 1
    private const val X25519_POINT = 32
    /**
     * 32 key bytes plus the 16-byte GCM tag gives 48, the length AES-GCM outputs when it encrypts
     * a CEK.
     */
    private const val WRAPPED_CEK_SIZE = CEK_BYTES + GCM_TAG_BITS / 8
    // One wrap entry without its leading device id.
    private const val WRAP_ENTRY_BODY = X25519_POINT + GCM_NONCE + WRAPPED_CEK_SIZE
    /**
     * Device ids go on the wire as 16 raw bytes, high half first; see uuidToBytes.
     */
    private const val UUID_BYTES = 16

    /**
     * encrypt claims this id for the escrow wrap before any recipient, so a recipient that uses
     * the same id gets no entry of its own.
     */
    val ESCROW_DEVICE_ID: UUID = UUID(0L, 0L)

    /**
     * The size check runs in init, so a wrong-length key fails when the Recipient is built, not
     * later inside the X25519 agreement.
     */
    data class Recipient(val deviceId: UUID, val publicKey: ByteArray) {
        init {
            require(publicKey.size == X25519_POINT) { "x25519 pubkey must be $X25519_POINT bytes" }
        }
    }

    /**
     * body holds the GCM nonce and ciphertext; wraps holds the packed per-device key wraps that
     * parseWraps reads.
     */
    data class Sealed(val body: ByteArray, val wraps: ByteArray)

    fun encrypt(
        plaintext: ByteArray,
        recipients: List<Recipient>,
        escrowPublicKey: ByteArray,
    ): Sealed {
        require(escrowPublicKey.size == X25519_POINT) {
            "escrow pubkey must be $X25519_POINT bytes"
        }
        /**
         * One generator feeds the CEK, the nonce and every wrap made in this call.
         */
        val rng = SecureRandom()

        /**
         * Each call draws a fresh CEK, so the random nonce is used only once with that key.
         */
        val cek = ByteArray(CEK_BYTES).also(rng::nextBytes)
        val nonce = ByteArray(GCM_NONCE).also(rng::nextBytes)
        val ciphertextWithTag = aesGcm(Cipher.ENCRYPT_MODE, cek, nonce, plaintext, aad = null)

        /**
         * With a 10-byte plaintext the body is 12 + 10 + 16 = 38 bytes.
         */
        val body = ByteArray(nonce.size + ciphertextWithTag.size)
        System.arraycopy(nonce, 0, body, 0, nonce.size)
        System.arraycopy(ciphertextWithTag, 0, body, nonce.size, ciphertextWithTag.size)

        // Only one wrap entry per device id; the escrow id is taken first.
        val seen = HashSet<UUID>()
        val entries = ArrayList<ByteArray>(recipients.size + 1)
        seen.add(ESCROW_DEVICE_ID)
        /**
         * The escrow entry always sits first in the blob.
         */
        entries.add(wrapForDevice(ESCROW_DEVICE_ID, escrowPublicKey, cek, rng))
        for (r in recipients) {
            // HashSet.add returns false for a repeated id, so only the first Recipient with a
            // given deviceId is wrapped. With two distinct recipients plus escrow the blob is 3 +
            // 3 × 108 = 327 bytes.
            if (seen.add(r.deviceId)) {
                entries.add(wrapForDevice(r.deviceId, r.publicKey, cek, rng))
            }
        }
        return Sealed(body, packWraps(entries))
    }

    fun decryptForDevice(
        body: ByteArray,
        wraps: ByteArray,
        myDeviceId: UUID,
        myPrivateKey: X25519PrivateKeyParameters,
    ): ByteArray? {
        // 28 bytes is the smallest valid body, a nonce and a tag around an empty plaintext.
        if (body.size < GCM_NONCE + GCM_TAG_BITS / 8) return null
        val parsed = parseWraps(wraps) ?: return null
        // A device with no entry gets null here, the same result as a crypto failure.
        val entry = parsed[myDeviceId] ?: return null
        // The stored entry has no device id, so its first 32 bytes are the ephemeral public key.
        val eph = X25519PublicKeyParameters(entry, 0)
        val shared = ByteArray(X25519_POINT)
        // calculateAgreement returns Unit, so getOrNull is non-null on success and null only if
        // the agreement throws.
        runCatching { X25519Agreement().let { it.init(myPrivateKey); it.calculateAgreement(eph, shared, 0) } }.getOrNull() ?: return null
        val ephBytes = eph.encoded
        // The recipient public key is rebuilt from the private key so the salt equals the
        // ephemeral-then-recipient order used when wrapping.
        val recipBytes = myPrivateKey.generatePublicKey().encoded
        val salt = ephBytes + recipBytes
        val wrapKey = hkdf(shared, salt, "dortanor/wrap/v1".toByteArray())
        // Bytes 32..43 of the entry are the wrap nonce and bytes 44..91 are the 48-byte wrapped
        // CEK.
        val wrapNonce = entry.copyOfRange(X25519_POINT, X25519_POINT + GCM_NONCE)
        val wrappedCek = entry.copyOfRange(X25519_POINT + GCM_NONCE, entry.size)
        // A wrong private key yields a different wrap key, so the GCM tag check throws and the
        // method returns null.
        val cek = runCatching {
            aesGcm(Cipher.DECRYPT_MODE, wrapKey, wrapNonce, wrappedCek, aad = null)
        }.getOrNull() ?: return null
        val nonce = body.copyOfRange(0, GCM_NONCE)
        val ctWithTag = body.copyOfRange(GCM_NONCE, body.size)
        return runCatching {
            aesGcm(Cipher.DECRYPT_MODE, cek, nonce, ctWithTag, aad = null)
        }.getOrNull()
    }

    /**
     * Finish decrypting a message by unwrapping [wrappedCek] with X25519 ECDH against
     * [myPrivateKey], then AES-GCM-decrypt [body].
     *
     * Returns null on malformed input or any crypto failure.
     */
    fun decryptWithExtraWrap(
        body: ByteArray,
        ephPub: ByteArray,
        wrapNonce: ByteArray,
        wrappedCek: ByteArray,
        myPrivateKey: X25519PrivateKeyParameters,
    ): ByteArray? {
        // These checks replace the length guarantee that parseWraps gives the other paths, so the
        // later slices and AES calls see the expected sizes.
        if (ephPub.size != X25519_POINT) return null
        if (wrapNonce.size != GCM_NONCE) return null
        if (wrappedCek.size != WRAPPED_CEK_SIZE) return null
        if (body.size < GCM_NONCE + GCM_TAG_BITS / 8) return null
        val eph = X25519PublicKeyParameters(ephPub, 0)
        val shared = ByteArray(X25519_POINT)
        runCatching { X25519Agreement().let { it.init(myPrivateKey); it.calculateAgreement(eph, shared, 0) } }.getOrNull() ?: return null
        val ephBytes = eph.encoded
        val recipBytes = myPrivateKey.generatePublicKey().encoded
        val salt = ephBytes + recipBytes
        val wrapKey = hkdf(shared, salt, "dortanor/wrap/v1".toByteArray())
        val cek = runCatching {
            aesGcm(Cipher.DECRYPT_MODE, wrapKey, wrapNonce, wrappedCek, aad = null)
        }.getOrNull() ?: return null
        val nonce = body.copyOfRange(0, GCM_NONCE)
        val ctWithTag = body.copyOfRange(GCM_NONCE, body.size)
        return runCatching {
            aesGcm(Cipher.DECRYPT_MODE, cek, nonce, ctWithTag, aad = null)
        }.getOrNull()
    }

    /**
     * Extract the raw CEK from a per-device wraps envelope by unwrapping the entry
     * addressed to [myDeviceId]. Returns null on any parse or crypto failure — wrong key,
     * missing entry, tampering.
     */
    fun recoverCekForDevice(
        wraps: ByteArray,
        myDeviceId: UUID,
        myPrivateKey: X25519PrivateKeyParameters,
    ): ByteArray? {
        // Unlike decryptForDevice, this path stops at the CEK and never reads a body.
        val parsed = parseWraps(wraps) ?: return null
        val entry = parsed[myDeviceId] ?: return null
        val eph = X25519PublicKeyParameters(entry, 0)
        val shared = ByteArray(X25519_POINT)
        runCatching { X25519Agreement().let { it.init(myPrivateKey); it.calculateAgreement(eph, shared, 0) } }.getOrNull() ?: return null
        val ephBytes = eph.encoded
        val recipBytes = myPrivateKey.generatePublicKey().encoded
        val salt = ephBytes + recipBytes
        val wrapKey = hkdf(shared, salt, "dortanor/wrap/v1".toByteArray())
        val wrapNonce = entry.copyOfRange(X25519_POINT, X25519_POINT + GCM_NONCE)
        val wrappedCek = entry.copyOfRange(X25519_POINT + GCM_NONCE, entry.size)
        return runCatching {
            aesGcm(Cipher.DECRYPT_MODE, wrapKey, wrapNonce, wrappedCek, aad = null)
        }.getOrNull()
    }

    /**
     * Produces a single standalone wrap (ephPub, wrapNonce, wrappedCek) of [cek] for
     * [recipientPub].
     *
     * The (ephPub, recipientPub) salt convention and "dortanor/wrap/v1" HKDF info string must
     * stay in lockstep with [wrapForDevice] / [decryptWithExtraWrap], else the recipient
     * derives a different wrap key and the AES-GCM tag fails.
     */
    fun wrapCekForRecipient(
        cek: ByteArray,
        recipientPub: ByteArray,
    ): Triple<ByteArray, ByteArray, ByteArray> {
        require(cek.size == CEK_BYTES) { "cek must be $CEK_BYTES bytes" }
        require(recipientPub.size == X25519_POINT) { "recipient pubkey must be $X25519_POINT bytes" }
        val rng = SecureRandom()
        // A fresh ephemeral key per wrap gives each wrap its own shared secret, even for a
        // recipient that is wrapped twice.
        val ephPriv = X25519PrivateKeyParameters(ByteArray(X25519_POINT).apply(rng::nextBytes), 0)
        val ephPub = ephPriv.generatePublicKey().encoded
        val shared = ByteArray(X25519_POINT)
        // The agreement is not inside runCatching here, so a failure propagates to the caller.
        X25519Agreement().let {
            it.init(ephPriv)
            it.calculateAgreement(X25519PublicKeyParameters(recipientPub, 0), shared, 0)
        }
        val salt = ephPub + recipientPub
        val wrapKey = hkdf(shared, salt, "dortanor/wrap/v1".toByteArray())
        val wrapNonce = ByteArray(GCM_NONCE).also(rng::nextBytes)
        val wrappedCek = aesGcm(Cipher.ENCRYPT_MODE, wrapKey, wrapNonce, cek, aad = null)
        return Triple(ephPub, wrapNonce, wrappedCek)
    }

    /**
     * Does the same derivation as wrapCekForRecipient but returns a packed entry with the device
     * id in front.
     */
    private fun wrapForDevice(
        deviceId: UUID,
        recipientPub: ByteArray,
        cek: ByteArray,
        rng: SecureRandom,
    ): ByteArray {
        val ephPriv = X25519PrivateKeyParameters(ByteArray(X25519_POINT).apply(rng::nextBytes), 0)
        val ephPub = ephPriv.generatePublicKey().encoded
        val shared = ByteArray(X25519_POINT)
        X25519Agreement().let {
            it.init(ephPriv)
            it.calculateAgreement(X25519PublicKeyParameters(recipientPub, 0), shared, 0)
        }
        val salt = ephPub + recipientPub
        val wrapKey = hkdf(shared, salt, "dortanor/wrap/v1".toByteArray())
        val wrapNonce = ByteArray(GCM_NONCE).also(rng::nextBytes)
        val wrappedCek = aesGcm(Cipher.ENCRYPT_MODE, wrapKey, wrapNonce, cek, aad = null)

        // Each entry is 16 + 92 = 108 bytes.
        val entry = ByteArray(UUID_BYTES + WRAP_ENTRY_BODY)
        uuidToBytes(deviceId, entry, 0)
        System.arraycopy(ephPub, 0, entry, UUID_BYTES, X25519_POINT)
        System.arraycopy(wrapNonce, 0, entry, UUID_BYTES + X25519_POINT, GCM_NONCE)
        System.arraycopy(wrappedCek, 0, entry, UUID_BYTES + X25519_POINT + GCM_NONCE, wrappedCek.size)
        return entry
    }

    /**
     * The version byte and the two-byte count form the 3-byte header. ByteBuffer writes the short
     * big-endian.
     */
    private fun packWraps(entries: List<ByteArray>): ByteArray {
        val total = 3 + entries.sumOf { it.size }
        val out = ByteBuffer.allocate(total)
        out.put(WRAP_VERSION)
        out.putShort(entries.size.toShort())
        for (e in entries) out.put(e)
        return out.array()
    }

    /**
     * Returns a map from device id to the 92-byte entry body, or null for a wrong version or
     * length.
     */
    private fun parseWraps(blob: ByteArray): Map<UUID, ByteArray>? {
        if (blob.size < 3) return null
        val buf = ByteBuffer.wrap(blob)
        if (buf.get() != WRAP_VERSION) return null
        // Masking with 0xFFFF reads the count as unsigned, from 0 to 65535, not as a negative
        // short.
        val count = buf.short.toInt() and 0xFFFF
        // The exact-length check keeps every later read in bounds and rejects trailing bytes; a
        // count of 0 needs exactly 3 bytes and gives an empty map.
        if (blob.size != 3 + count * (UUID_BYTES + WRAP_ENTRY_BODY)) return null
        val map = HashMap<UUID, ByteArray>(count)
        for (i in 0 until count) {
            val uuidBytes = ByteArray(UUID_BYTES)
            buf.get(uuidBytes)
            val body = ByteArray(WRAP_ENTRY_BODY)
            buf.get(body)
            // If an id repeats in the blob, the later entry replaces the earlier one.
            map[bytesToUuid(uuidBytes)] = body
        }
        return map
    }

    private fun aesGcm(
        mode: Int,
        key: ByteArray,
        nonce: ByteArray,
        input: ByteArray,
        aad: ByteArray?,
    ): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(GCM_TAG_BITS, nonce))
        if (aad != null) cipher.updateAAD(aad)
        // In decrypt mode doFinal checks the 128-bit tag and throws on a mismatch; callers turn
        // that into null through runCatching.
        return cipher.doFinal(input)
    }

    private fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray): ByteArray {
        // 32 output bytes match the AES-256 key length, so the CEK size doubles as the wrap-key
        // size.
        val out = ByteArray(CEK_BYTES)
        val gen = HKDFBytesGenerator(SHA256Digest())
        gen.init(HKDFParameters(ikm, salt, info))
        gen.generateBytes(out, 0, out.size)
        return out
    }

    private fun uuidToBytes(u: UUID, dst: ByteArray, offset: Int) {
        val msb = u.mostSignificantBits
        val lsb = u.leastSignificantBits
        // Writes each half big-endian: UUID(1L, 2L) becomes seven zero bytes, then 01, then seven
        // zero bytes, then 02.
        for (i in 0 until 8) dst[offset + i] = ((msb shr (8 * (7 - i))) and 0xFF).toByte()
        for (i in 0 until 8) dst[offset + 8 + i] = ((lsb shr (8 * (7 - i))) and 0xFF).toByte()
    }

    private fun bytesToUuid(src: ByteArray): UUID {
        var msb = 0L
        var lsb = 0L
        // The and 0xFF stops sign extension, so a byte 0xFF adds 255 and not −1.
        for (i in 0 until 8) msb = (msb shl 8) or (src[i].toLong() and 0xFF)
        for (i in 0 until 8) lsb = (lsb shl 8) or (src[8 + i].toLong() and 0xFF)
        return UUID(msb, lsb)
    }
}
