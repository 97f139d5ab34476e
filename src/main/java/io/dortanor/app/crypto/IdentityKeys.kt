/*
 * Loads the X25519 private key from encrypted preferences, or generates and stores a new one, and
 * caches it in memory for the process. Both public key getters derive the public half from that
 * key on each call.
 */
package io.dortanor.app.crypto

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.SecureRandom
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters

/**
 * This device's X25519 encryption key pair, generated once and kept in EncryptedSharedPreferences.
 * The public half is what other devices wrap message keys to.
 */
object IdentityKeys {
    private const val FILE = "dortanor_identity"
    private const val K_PRIV = "x25519_priv"

    /**
     * Set once inside the synchronized privateKey; later calls return it without touching storage.
     */
    @Volatile private var cached: X25519PrivateKeyParameters? = null

    /**
     * The master key and the encrypted preferences are rebuilt on each call, but privateKey only
     * calls this before the cache is filled.
     */
    private fun prefs(ctx: Context): SharedPreferences {
        val mk = MasterKey.Builder(ctx.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            ctx.applicationContext,
            FILE,
            mk,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    @Synchronized
    fun privateKey(ctx: Context): X25519PrivateKeyParameters {
        cached?.let { return it }
        val sp = prefs(ctx)
        // A stored value that is not valid Base64 or not exactly KEY_SIZE bytes is treated as
        // absent, so a new key is generated and replaces it.
        val stored = sp.getString(K_PRIV, null)
            ?.let { runCatching { Base64.decode(it, Base64.NO_WRAP) }.getOrNull() }
            ?.takeIf { it.size == X25519PrivateKeyParameters.KEY_SIZE }
        val key = if (stored != null) {
            X25519PrivateKeyParameters(stored, 0)
        } else {
            X25519PrivateKeyParameters(SecureRandom()).also {
                // commit writes synchronously, so the key is on disk before it is cached and
                // returned.
                sp.edit().putString(K_PRIV, Base64.encodeToString(it.encoded, Base64.NO_WRAP)).commit()
            }
        }
        cached = key
        return key
    }

    /** The 32-byte X25519 public key. */
    fun publicKey(ctx: Context): ByteArray = privateKey(ctx).generatePublicKey().encoded

    fun publicKeyBase64(ctx: Context): String = Base64.encodeToString(publicKey(ctx), Base64.NO_WRAP)
}
