/*
 * Encrypts channel post bodies with AES-GCM under a random 32-byte sender key, and passes that key
 * to each recipient by wrapping it with an ephemeral X25519 agreement, HKDF-SHA256 and AES-GCM. A
 * sealed body is laid out as nonce then ciphertext with tag, and a wrap is ephemeral public key,
 * nonce, then encrypted key with tag. The seal and wrap calls throw on wrong key sizes. The open
 * and unwrap calls return null on bad sizes or failed tag checks instead of throwing.
 * postSigningInput builds the byte string that is signed for a post.
 */
package io.dortanor.app.crypto

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

object ChannelCrypto {

    private const val SENDER_KEY_BYTES = 32
    private const val X25519_POINT = 32
    /**
     * 32-byte ephemeral public key + 12-byte nonce + 32-byte encrypted key + 16-byte GCM tag = 92
     * bytes.
     */
    const val WRAP_SIZE = X25519_POINT + 12 + SENDER_KEY_BYTES + 16

    private const val GCM_NONCE = 12
    private const val GCM_TAG_BITS = 128

    fun newSenderKey(): ByteArray = ByteArray(SENDER_KEY_BYTES).also { SecureRandom().nextBytes(it) }

    fun sealBody(senderKey: ByteArray, plaintext: ByteArray): ByteArray {
        require(senderKey.size == SENDER_KEY_BYTES) { "sender-key must be 32 bytes" }
        val nonce = ByteArray(GCM_NONCE).also { SecureRandom().nextBytes(it) }
        val ct = aesGcm(Cipher.ENCRYPT_MODE, senderKey, nonce, plaintext)
        return nonce + ct
    }

    fun openBody(senderKey: ByteArray, body: ByteArray): ByteArray? {
        if (senderKey.size != SENDER_KEY_BYTES) return null
        // 28 bytes is the minimum, a nonce plus a tag, which is exactly what an empty plaintext
        // seals to.
        if (body.size < GCM_NONCE + 16) return null
        val nonce = body.copyOfRange(0, GCM_NONCE)
        val ct = body.copyOfRange(GCM_NONCE, body.size)
        // A wrong key or altered bytes make the GCM tag check throw, and that is mapped to null.
        return runCatching { aesGcm(Cipher.DECRYPT_MODE, senderKey, nonce, ct) }.getOrNull()
    }

    fun wrapSenderKey(senderKey: ByteArray, recipientPub: ByteArray): ByteArray {
        require(senderKey.size == SENDER_KEY_BYTES) { "sender-key must be 32 bytes" }
        require(recipientPub.size == X25519_POINT) { "recipient pub must be 32 bytes" }
        val rng = SecureRandom()

        val ephemPriv = ByteArray(X25519_POINT).also { rng.nextBytes(it) }
        val ephemParams = X25519PrivateKeyParameters(ephemPriv, 0)
        val ephemPub = ephemParams.generatePublicKey().encoded

        val sharedSecret = ByteArray(X25519_POINT)
        X25519Agreement().also {
            it.init(ephemParams)
            it.calculateAgreement(X25519PublicKeyParameters(recipientPub, 0), sharedSecret, 0)
        }

        // The 64-byte salt ties the key to both public keys. unwrapSenderKey rebuilds it in the
        // same order from the wrap's first 32 bytes and its own public key.
        val salt = ephemPub + recipientPub
        // This info string must match the one in unwrapSenderKey, or the two sides derive
        // different AES keys.
        val info = "dortanor/wrap/v1".toByteArray(Charsets.UTF_8)
        val aesKey = hkdf(sharedSecret, salt, info)

        val nonce = ByteArray(GCM_NONCE).also { rng.nextBytes(it) }
        val ct = aesGcm(Cipher.ENCRYPT_MODE, aesKey, nonce, senderKey)

        val out = ByteArray(WRAP_SIZE)
        System.arraycopy(ephemPub, 0, out, 0, X25519_POINT)
        System.arraycopy(nonce, 0, out, X25519_POINT, GCM_NONCE)
        // ct is 48 bytes: the 32-byte sender key plus the 16-byte tag, filling the wrap up to byte
        // 92.
        System.arraycopy(ct, 0, out, X25519_POINT + GCM_NONCE, SENDER_KEY_BYTES + 16)
        return out
    }

    fun unwrapSenderKey(wrap: ByteArray, myPrivateKey: X25519PrivateKeyParameters): ByteArray? {
        // Any length other than WRAP_SIZE is rejected before the fields are sliced out.
        if (wrap.size != WRAP_SIZE) return null
        val ephemPub = wrap.copyOfRange(0, X25519_POINT)
        val nonce = wrap.copyOfRange(X25519_POINT, X25519_POINT + GCM_NONCE)
        val ct = wrap.copyOfRange(X25519_POINT + GCM_NONCE, wrap.size)

        val sharedSecret = ByteArray(X25519_POINT)
        // Agreement errors on a malformed ephemeral key become null rather than an exception.
        runCatching {
            X25519Agreement().also {
                it.init(myPrivateKey)
                it.calculateAgreement(X25519PublicKeyParameters(ephemPub, 0), sharedSecret, 0)
            }
        }.getOrNull() ?: return null

        // This gives the same 32 bytes the sender passed as recipientPub, so the salt matches.
        val myPub = myPrivateKey.generatePublicKey().encoded
        val salt = ephemPub + myPub
        val info = "dortanor/wrap/v1".toByteArray(Charsets.UTF_8)
        val aesKey = hkdf(sharedSecret, salt, info)

        return runCatching { aesGcm(Cipher.DECRYPT_MODE, aesKey, nonce, ct) }.getOrNull()
    }

    /**
     * The layout is the tag string, a 0 byte, the channelId in UTF-8, a 0 byte, the senderKeyId or
     * nothing, a 0 byte, then the body. A null senderKeyId encodes the same as an empty one.
     * Example: channelId "ab", null key and a 3-byte body give 24+1+2+1+0+1+3 = 32 bytes.
     */
    fun postSigningInput(channelId: String, body: ByteArray, senderKeyId: String?): ByteArray {
        val t = "dortanor/channel-post/v1".toByteArray(Charsets.UTF_8)
        val cid = channelId.toByteArray(Charsets.UTF_8)
        val key = (senderKeyId ?: "").toByteArray(Charsets.UTF_8)
        val out = ByteArray(t.size + 1 + cid.size + 1 + key.size + 1 + body.size)
        var p = 0
        System.arraycopy(t, 0, out, p, t.size); p += t.size
        out[p++] = 0
        System.arraycopy(cid, 0, out, p, cid.size); p += cid.size
        out[p++] = 0
        System.arraycopy(key, 0, out, p, key.size); p += key.size
        out[p++] = 0
        System.arraycopy(body, 0, out, p, body.size)
        return out
    }

    /**
     * A new Cipher is created on each call. In encrypt mode the output is the input plus the
     * 16-byte tag.
     */
    private fun aesGcm(mode: Int, key: ByteArray, nonce: ByteArray, input: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(GCM_TAG_BITS, nonce))
        return c.doFinal(input)
    }

    /**
     * Runs HKDF extract-and-expand over SHA-256 and yields 32 bytes, used as an AES-256 key.
     */
    private fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray): ByteArray {
        val gen = HKDFBytesGenerator(SHA256Digest())
        gen.init(HKDFParameters(ikm, salt, info))
        val out = ByteArray(SENDER_KEY_BYTES)
        gen.generateBytes(out, 0, SENDER_KEY_BYTES)
        return out
    }
}
