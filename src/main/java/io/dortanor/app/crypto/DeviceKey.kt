package io.dortanor.app.crypto

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * The device's signing identity: an EC P-256 key pair in the AndroidKeyStore, in StrongBox when
 * the device has one, otherwise in the TEE. Created on first use, since login can run without the
 * key-generation screen.
 */
object DeviceKey {
    private const val PROVIDER = "AndroidKeyStore"
    private const val ALIAS = "dortanor_device_identity"

    enum class Attestation { StrongBox, Tee, Software }

    @Synchronized
    fun getOrCreate(): KeyPair {
        val ks = KeyStore.getInstance(PROVIDER).apply { load(null) }
        val priv = ks.getKey(ALIAS, null) as? PrivateKey
        val cert = ks.getCertificate(ALIAS)
        if (priv != null && cert != null) return KeyPair(cert.publicKey, priv)
        // StrongBox first; a device without one throws and the key goes to the TEE instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                return generate(strongBox = true)
            } catch (_: StrongBoxUnavailableException) {
            }
        }
        return generate(strongBox = false)
    }

    private fun generate(strongBox: Boolean): KeyPair {
        val builder = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
        if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) builder.setIsStrongBoxBacked(true)
        val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, PROVIDER)
        kpg.initialize(builder.build())
        return kpg.generateKeyPair()
    }

    /** SubjectPublicKeyInfo DER of the public key. */
    fun publicIdentity(): ByteArray = getOrCreate().public.encoded

    fun publicIdentityBase64(): String = Base64.encodeToString(publicIdentity(), Base64.NO_WRAP)

    /** Where the private key lives, as the keystore reports it; Software when it cannot tell. */
    fun attestation(): Attestation = runCatching {
        val priv = getOrCreate().private
        val info = KeyFactory.getInstance(priv.algorithm, PROVIDER).getKeySpec(priv, KeyInfo::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            when (info.securityLevel) {
                KeyProperties.SECURITY_LEVEL_STRONGBOX -> Attestation.StrongBox
                KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> Attestation.Tee
                else -> Attestation.Software
            }
        } else {
            @Suppress("DEPRECATION")
            if (info.isInsideSecureHardware) Attestation.Tee else Attestation.Software
        }
    }.getOrDefault(Attestation.Software)

    /** ECDSA P-256 signature (DER) over SHA-256 of [data]. */
    fun signSha256(data: ByteArray): ByteArray {
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(getOrCreate().private)
        sig.update(data)
        return sig.sign()
    }
}
