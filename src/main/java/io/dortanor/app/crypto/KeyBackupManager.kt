package io.dortanor.app.crypto

import android.content.Context
import android.util.Base64
import android.util.Log
import io.dortanor.app.net.KeyBackupBody
import io.dortanor.app.net.NetworkModule
import io.dortanor.app.storage.SessionStore
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters
import retrofit2.HttpException

/**
 * Backup / restore of identity keys. Only AES-GCM ciphertext and the Argon2id
 * salt leave the device. The KEK is derived locally from a user passphrase via
 * Argon2id (m=64MiB, t=3, p=4); those parameters are uploaded alongside.
 *
 * Plaintext layout:
 *   - 1B blob version
 *   - 16B device id (UUID bytes)
 *   - 32B X25519 identity private key
 *   = 49B total; the nonce is random per backup.
 */
object KeyBackupManager {
    private const val TAG = "KeyBackupManager"

    private const val ARGON_T = 3
    private const val ARGON_M = 64 * 1024 // KiB
    private const val ARGON_P = 4

    // AES-GCM-256 parameters.
    private const val KEK_BYTES = 32
    private const val GCM_NONCE = 12
    private const val GCM_TAG_BITS = 128
    private const val X25519_PRIV_BYTES = 32
    private const val UUID_BYTES = 16
    private const val SALT_LEN = 16

    /** Blob plaintext layout: version | device id (16B) | identity_sk (32B). */
    private const val BLOB_VERSION: Byte = 1
    private const val BLOB_PLAINTEXT_LEN = 1 + UUID_BYTES + X25519_PRIV_BYTES

    /**
     * Backs up the local identity private key encrypted with [passphrase].
     * Each call uses a fresh salt and a fresh nonce.
     *
     * Returns true on success.
     */
    suspend fun backup(ctx: Context, passphrase: String): Boolean {
        val session = SessionStore.get(ctx).load() ?: run {
            Log.w(TAG, "backup: no session")
            return false
        }
        // The return inside also leaves backup when the id is missing or malformed, so the !!
        // below cannot throw.
        val deviceId = runCatching { UUID.fromString(session.deviceId) }.getOrNull().also {
            if (it == null) {
                Log.w(TAG, "backup: session has no device id")
                return false
            }
        }!!

        val priv = IdentityKeys.privateKey(ctx)
        val plaintextPriv = priv.encoded // 32B raw
        // This throws rather than returning false when the key is not exactly 32 bytes.
        require(plaintextPriv.size == X25519_PRIV_BYTES)

        // A fresh salt gives a different KEK on every backup. It is uploaded so restore can derive
        // the same key again.
        val salt = ByteArray(SALT_LEN).also { SecureRandom().nextBytes(it) }
        val kek = deriveKek(passphrase, salt)

        // Build plaintext = version(1) | device id(16) | identity_sk(32).
        val plain = ByteBuffer.allocate(BLOB_PLAINTEXT_LEN).apply {
            put(BLOB_VERSION)
            val msb = deviceId.mostSignificantBits
            val lsb = deviceId.leastSignificantBits
            putLong(msb); putLong(lsb)
            put(plaintextPriv)
        }.array()

        // AES-GCM with a random 12-byte nonce, keyed by the Argon2id KEK; no AAD.
        val nonce = ByteArray(GCM_NONCE).also { SecureRandom().nextBytes(it) }
        val ciphertext = aesGcm(Cipher.ENCRYPT_MODE, kek, nonce, plain)
        // For the 49-byte plaintext the blob is 12 + 49 + 16 = 77 bytes.
        val blob = nonce + ciphertext // 12 + N (N = plain.len + 16-byte GCM tag)

        val req = KeyBackupBody(
            ciphertextB64 = Base64.encodeToString(blob, Base64.NO_WRAP),
            kdfSaltB64 = Base64.encodeToString(salt, Base64.NO_WRAP),
            kdfParams = buildJsonObject {
                // These key names must match the ones paramsFrom reads during restore.
                put("m", JsonPrimitive(ARGON_M))
                put("t", JsonPrimitive(ARGON_T))
                put("p", JsonPrimitive(ARGON_P))
                put("keyLen", JsonPrimitive(KEK_BYTES))
            },
        )
        // Any upload failure returns false instead of throwing.
        return runCatching { NetworkModule.api.putKeyBackup(req); true }
            .onFailure { Log.w(TAG, "backup upload failed: ${it.message}") }
            .getOrDefault(false)
    }

    /** True if the server backup can be fetched; a 404 is not logged. */
    suspend fun hasServerBackup(): Boolean = runCatching {
        NetworkModule.api.getKeyBackup(); true
    }.recover { t ->
        when (t) {
            is HttpException -> {
                // A 404 means no backup exists, so it is expected. The caller cannot tell it apart
                // from other failures, which also return false.
                if (t.code() != 404) Log.w(TAG, "hasServerBackup: ${t.code()}")
                false
            }
            else -> false.also { Log.w(TAG, "hasServerBackup: ${t.message}") }
        }
    }.getOrDefault(false)

    /**
     * Pulls the server backup, decrypts it with [passphrase], and (on success)
     * stores the recovered device id and private key via [RestoredIdentityKeys].
     * Returns true on success.
     */
    suspend fun restore(ctx: Context, passphrase: String): Boolean {
        val row = runCatching { NetworkModule.api.getKeyBackup() }
            .onFailure { Log.w(TAG, "restore fetch: ${it.message}") }.getOrNull() ?: return false
        val blob = runCatching { Base64.decode(row.ciphertextB64, Base64.DEFAULT) }
            .getOrElse { return false }
        val salt = runCatching { Base64.decode(row.kdfSaltB64, Base64.DEFAULT) }
            .getOrElse { return false }
        // The blob needs at least a 12-byte nonce and a 16-byte tag, so anything under 28 bytes
        // cannot decrypt.
        if (blob.size < GCM_NONCE + GCM_TAG_BITS / 8) return false

        // KDF params from server metadata (defaults: Argon2id m=64MiB, t=3, p=4, 32-byte key).
        val params = paramsFrom(row.kdfParams)
        // This caps the cost that server metadata can demand. For example, with p=4, m must be
        // between 32 and 65536 KiB, and the key must be 32 bytes for AES-256.
        if (!withinBackupBounds(params)) {
            Log.w(TAG, "restore: kdf params out of range"); return false
        }
        val kek = deriveKek(passphrase, salt, params.m, params.t, params.p, params.keyLen)

        val nonce = blob.copyOfRange(0, GCM_NONCE)
        val ciphertext = blob.copyOfRange(GCM_NONCE, blob.size)
        // A wrong passphrase and altered data both fail the tag check and cannot be told apart.
        val plain = runCatching { aesGcm(Cipher.DECRYPT_MODE, kek, nonce, ciphertext) }
            .getOrElse {
                Log.w(TAG, "restore: aes-gcm failed (wrong passphrase?)")
                return false
            }

        if (plain.size != BLOB_PLAINTEXT_LEN || plain[0] != BLOB_VERSION) {
            Log.w(TAG, "restore: blob shape unexpected"); return false
        }
        // The buffer is positioned at index 1, which skips the version byte.
        val bb = ByteBuffer.wrap(plain, 1, plain.size - 1)
        // Arguments are evaluated left to right, so the high bits are read before the low bits,
        // matching the putLong order in backup.
        val deviceId = UUID(bb.long, bb.long)
        val sk = ByteArray(X25519_PRIV_BYTES).also { bb.get(it) }

        // Keys are stored only after every length, version and tag check has passed.
        RestoredIdentityKeys.store(ctx, deviceId, sk)

        return true
    }

    private fun deriveKek(
        passphrase: String,
        salt: ByteArray,
        m: Int = ARGON_M,
        t: Int = ARGON_T,
        p: Int = ARGON_P,
        keyLen: Int = KEK_BYTES,
    ): ByteArray {
        val out = ByteArray(keyLen)
        val gen = Argon2BytesGenerator()
        gen.init(
            Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
                .withVersion(Argon2Parameters.ARGON2_VERSION_13)
                .withMemoryAsKB(m)
                .withIterations(t)
                .withParallelism(p)
                .withSalt(salt)
                .build()
        )
        gen.generateBytes(passphrase.toCharArray(), out)
        return out
    }

    private data class KdfParams(val m: Int, val t: Int, val p: Int, val keyLen: Int)

    /**
     * When metadata is missing, the values backup writes are used. Malformed entries also fall
     * back to defaults rather than failing.
     */
    private fun paramsFrom(obj: JsonObject?): KdfParams =
        if (obj == null) KdfParams(ARGON_M, ARGON_T, ARGON_P, KEK_BYTES)
        else KdfParams(
            intParam(obj, "m", ARGON_M).getOrElse { ARGON_M },
            intParam(obj, "t", ARGON_T).getOrElse { ARGON_T },
            intParam(obj, "p", ARGON_P).getOrElse { ARGON_P },
            intParam(obj, "keyLen", KEK_BYTES).getOrElse { KEK_BYTES },
        )

    // Parameters never exceed what [backup] writes; Argon2 needs m >= 8 * p.
    private fun withinBackupBounds(params: KdfParams): Boolean =
        params.keyLen == KEK_BYTES &&
            params.t in 1..ARGON_T &&
            params.p in 1..ARGON_P &&
            params.m in (8 * params.p)..ARGON_M

    // Missing keys give the default; malformed values fail the Result.
    private fun intParam(obj: JsonObject, key: String, default: Int): Result<Int> =
        runCatching { obj[key]?.jsonPrimitive?.content?.toInt() ?: default }

    /** JCA AES/GCM/NoPadding with a 128-bit tag. */
    private fun aesGcm(mode: Int, key: ByteArray, nonce: ByteArray, input: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // A nonce must never repeat under one key. backup draws both a new salt and a new nonce
        // each time.
        c.init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(GCM_TAG_BITS, nonce))
        return c.doFinal(input)
    }

}
