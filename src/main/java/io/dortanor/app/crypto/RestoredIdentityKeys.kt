/*
 * Keeps one restored identity, a device UUID and a 32-byte X25519 private key, in an encrypted
 * preferences file. store writes both as strings, and load reads them back, returning null unless
 * both entries exist and parse cleanly. isSet and clear work on the same file, and every call
 * reopens it through prefs.
 */
package io.dortanor.app.crypto

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import java.util.UUID

/**
 * Store local de la identidad restaurada: `(deviceID, x25519Priv)`,
 * persistida encriptada.
 *
 * Implementación: EncryptedSharedPreferences con AES-256-SIV + AES-256-GCM,
 * master key en Android Keystore.
 */
object RestoredIdentityKeys {
    private const val FILE = "dortanor_identity_restored"
    private const val K_PRIV = "x25519_priv"
    private const val K_DEVICE = "device_id"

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

    fun store(ctx: Context, deviceId: UUID, privateKey: ByteArray) {
        require(privateKey.size == X25519PrivateKeyParameters.KEY_SIZE) { "x25519 priv must be 32 bytes" }
        // Both entries go in one edit, so they are saved together; apply writes to disk in the
        // background.
        prefs(ctx).edit()
            .putString(K_DEVICE, deviceId.toString())
            .putString(K_PRIV, Base64.encodeToString(privateKey, Base64.NO_WRAP))
            .apply()
    }

    fun load(ctx: Context): Pair<UUID, X25519PrivateKeyParameters>? {
        val sp = prefs(ctx)
        val devStr = sp.getString(K_DEVICE, null) ?: return null
        val privStr = sp.getString(K_PRIV, null) ?: return null
        // Bad UUID text or bad Base64 yields null instead of throwing.
        val deviceId = runCatching { UUID.fromString(devStr) }.getOrNull() ?: return null
        val rawPriv = runCatching { Base64.decode(privStr, Base64.NO_WRAP) }.getOrNull() ?: return null
        // A decoded key of any other length, for example 31 bytes, is rejected, matching the check
        // in store.
        if (rawPriv.size != X25519PrivateKeyParameters.KEY_SIZE) return null
        return deviceId to X25519PrivateKeyParameters(rawPriv, 0)
    }

    /**
     * Because this runs the full load, an entry that exists but is corrupt counts as not set.
     */
    fun isSet(ctx: Context): Boolean = load(ctx) != null

    fun clear(ctx: Context) {
        prefs(ctx).edit().remove(K_PRIV).remove(K_DEVICE).apply()
    }
}
