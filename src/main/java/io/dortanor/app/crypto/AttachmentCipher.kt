package io.dortanor.app.crypto

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Per-file AES-256-GCM for attachments, with a random 32-byte key per file.
 *
 * Wire format of the encrypted blob: [12-byte nonce][ciphertext][16-byte GCM
 * tag] (the standard AES/GCM/NoPadding output). The 12 nonce bytes are a
 * contiguous prefix so the receiver can split them off before decrypting.
 */
object AttachmentCipher {
    const val KEY_BYTES = 32
    private const val GCM_NONCE = 12
    private const val GCM_TAG_BITS = 128

    fun newKey(): ByteArray = ByteArray(KEY_BYTES).also { SecureRandom().nextBytes(it) }

    fun encrypt(key: ByteArray, plaintext: ByteArray): ByteArray {
        require(key.size == KEY_BYTES) { "attachment key must be $KEY_BYTES bytes" }
        // GCM needs a distinct nonce per key, so a new random one is drawn on every call.
        val nonce = ByteArray(GCM_NONCE).also { SecureRandom().nextBytes(it) }
        val ct = aesGcm(Cipher.ENCRYPT_MODE, key, nonce, plaintext)
        // Output size is 12 + plaintext + 16, so 1000 plaintext bytes give 1028.
        val out = ByteArray(nonce.size + ct.size)
        System.arraycopy(nonce, 0, out, 0, nonce.size)
        System.arraycopy(ct, 0, out, nonce.size, ct.size)
        return out
    }

    /** Returns null if the blob is malformed or the GCM tag doesn't verify. */
    fun decrypt(key: ByteArray, blob: ByteArray): ByteArray? {
        // The smallest valid blob is 12 nonce bytes plus a 16-byte tag, which is 28 bytes and
        // corresponds to empty plaintext.
        if (key.size != KEY_BYTES || blob.size < GCM_NONCE + GCM_TAG_BITS / 8) return null
        val nonce = blob.copyOfRange(0, GCM_NONCE)
        // The trailing 16-byte tag stays in ct; doFinal verifies it.
        val ct = blob.copyOfRange(GCM_NONCE, blob.size)
        return try {
            aesGcm(Cipher.DECRYPT_MODE, key, nonce, ct)
        } catch (_: Throwable) {
            null // AEADBadTagException (wrong key / tampered) or parameter error
        }
    }

    private fun aesGcm(mode: Int, key: ByteArray, nonce: ByteArray, input: ByteArray): ByteArray {
        // A new Cipher is created per call because Cipher instances hold per-operation state.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(GCM_TAG_BITS, nonce))
        return cipher.doFinal(input)
    }
}
