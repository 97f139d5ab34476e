/*
 * Wraps the backend auth API for registration, password recovery, login, device-link confirmation,
 * profile lookup and logout, and keeps the resulting tokens in SessionStore. Login and device-link
 * confirmation both describe this device by its identity key, X25519 encryption key, a display
 * name and an attestation flag, save the returned tokens as a Session, and only then start
 * RealtimeClient and push registration. Logout runs the reverse path: stop realtime, tell the
 * server if a session exists, then wipe the session and every local chat and attachment cache. One
 * shared instance per process comes from get().
 */
package io.dortanor.app.auth

import android.content.Context
import android.os.Build
import io.dortanor.app.chat.LocalEchoStore
import io.dortanor.app.chat.PendingUploadStore
import io.dortanor.app.crypto.DecryptedAttachmentCache
import io.dortanor.app.crypto.DecryptedAttachmentDiskCache
import io.dortanor.app.crypto.DeviceKey
import io.dortanor.app.crypto.IdentityKeys
import io.dortanor.app.net.DeviceLinkConfirmRequest
import io.dortanor.app.net.LoginDevice
import io.dortanor.app.net.LoginRequest
import io.dortanor.app.net.LoginResponse
import io.dortanor.app.net.MeResponse
import io.dortanor.app.net.NetworkModule
import io.dortanor.app.net.RealtimeClient
import io.dortanor.app.net.RecoverPasswordRequest
import io.dortanor.app.net.RegisterRequest
import io.dortanor.app.net.RegisterResponse
import io.dortanor.app.push.PushRegistrar
import io.dortanor.app.storage.ChatDiskCache
import io.dortanor.app.storage.SessionStore
import java.time.Instant
import kotlinx.coroutines.flow.StateFlow
import retrofit2.HttpException

class AuthRepository(
    private val context: Context,
    private val sessions: SessionStore
) {
    private val api = NetworkModule.api
    val sessionFlow: StateFlow<SessionStore.Session?> = sessions.sessionFlow

    /**
     * Optional secrets that are null or only whitespace are sent as null rather than as blank
     * strings.
     */
    suspend fun register(
        email: String,
        displayName: String,
        password: String,
        duressPin: String?,
        recoveryPassphrase: String?,
        enableTotp: Boolean
    ): RegisterResponse =
        api.register(
            RegisterRequest(
                email = email,
                displayName = displayName,
                password = password,
                duressPin = duressPin.takeIf { !it.isNullOrBlank() },
                recoveryPassphrase = recoveryPassphrase.takeIf { !it.isNullOrBlank() },
                enableTotp = enableTotp
            )
        )

    suspend fun health() {
        api.health()
    }

    /**
     * Only the email is trimmed; the passphrase and new password are sent exactly as typed.
     */
    suspend fun recoverPassword(email: String, passphrase: String, newPassword: String) {
        api.recoverPassword(
            RecoverPasswordRequest(
                email = email.trim(),
                recoveryPassphrase = passphrase,
                newPassword = newPassword
            )
        )
    }

    /**
     * @throws TotpRequiredException when the backend answers HTTP 401 with totp_required in the error body
     */
    @Throws(TotpRequiredException::class)
    suspend fun login(email: String, password: String, totpCode: String?): LoginResponse {
        val pub = DeviceKey.publicIdentityBase64()
        val x25519 = IdentityKeys.publicKeyBase64(context)
        val friendly = (Build.MANUFACTURER + " " + Build.MODEL).trim()
        // If both Build fields are empty the joined string trims to blank, so the generic name is
        // used instead.
        val name = if (friendly.isBlank()) "Android device" else friendly
        // A blank code is sent as null.
        val code = totpCode?.takeIf { it.isNotBlank() }
        // Any attestation level other than Software counts as strong.
        val strong = DeviceKey.attestation() != DeviceKey.Attestation.Software
        val response = try {
            api.login(
                LoginRequest(
                    email = email,
                    password = password,
                    totpCode = code,
                    device = LoginDevice(
                        platform = "android",
                        displayName = name,
                        publicIdentity = pub,
                        publicEncryptionKey = x25519,
                        attestationOk = strong
                    )
                )
            )
        } catch (e: HttpException) {
            // Only a 401 whose error body contains totp_required becomes TotpRequiredException; if
            // reading the body fails, raw is null and the original HttpException is rethrown, as
            // it is for every other status.
            if (e.code() == 401) {
                val raw = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
                if (raw?.contains("totp_required") == true) {
                    throw TotpRequiredException()
                }
            }
            throw e
        }
        // A missing deviceId is stored as an empty string, and unparseable expiry timestamps are
        // stored as 0.
        sessions.save(
            SessionStore.Session(
                userId = response.userId,
                deviceId = response.deviceId ?: "",
                role = response.role,
                accessToken = response.accessToken,
                accessExpiresAtEpochMs = parseInstant(response.accessExpiresAt),
                refreshToken = response.refreshToken,
                refreshExpiresAtEpochMs = parseInstant(response.refreshExpiresAt)
            )
        )
        RealtimeClient.start()
        PushRegistrar.registerWithBackend(context)
        return response
    }

    /**
     * Registers this device with a link token instead of credentials; there is no TOTP handling
     * here, so any HTTP error propagates unchanged.
     */
    suspend fun confirmDeviceLink(token: String): LoginResponse {
        val pub = DeviceKey.publicIdentityBase64()
        val x25519 = IdentityKeys.publicKeyBase64(context)
        val friendly = (Build.MANUFACTURER + " " + Build.MODEL).trim()
        val name = if (friendly.isBlank()) "Android device" else friendly
        val strong = DeviceKey.attestation() != DeviceKey.Attestation.Software
        val linked = api.confirmDeviceLink(
            DeviceLinkConfirmRequest(
                token = token,
                platform = "android",
                displayName = name,
                publicIdentity = pub,
                publicEncryptionKey = x25519,
                attestationOk = strong
            )
        )
        // The link confirmation is handed back in the same shape as a regular login
        val response = LoginResponse(
            userId = linked.userId,
            sessionId = linked.sessionId,
            deviceId = linked.deviceId,
            role = linked.role,
            accessToken = linked.accessToken,
            accessExpiresAt = linked.accessExpiresAt,
            refreshToken = linked.refreshToken,
            refreshExpiresAt = linked.refreshExpiresAt
        )
        sessions.save(
            SessionStore.Session(
                userId = response.userId,
                deviceId = response.deviceId ?: "",
                role = response.role,
                accessToken = response.accessToken,
                accessExpiresAtEpochMs = parseInstant(response.accessExpiresAt),
                refreshToken = response.refreshToken,
                refreshExpiresAtEpochMs = parseInstant(response.refreshExpiresAt)
            )
        )
        RealtimeClient.start()
        PushRegistrar.registerWithBackend(context)
        return response
    }

    /**
     * Returns null without a network call when no session is stored, and also when the request
     * fails, so callers cannot tell those cases apart.
     */
    suspend fun me(): MeResponse? {
        sessions.load() ?: return null
        return runCatching { api.me() }.getOrNull()
    }

    /**
     * The server logout is attempted only with a stored session and its failure is swallowed, so
     * the local wipe still runs.
     */
    suspend fun logout() {
        RealtimeClient.stop()
        if (sessions.load() != null) runCatching { api.logout() }
        sessions.clear()
        DecryptedAttachmentCache.clear()
        DecryptedAttachmentDiskCache.clear(context)
        ChatDiskCache.clear(context)
        LocalEchoStore.clear()
        PendingUploadStore.clear()
    }

    fun currentSession() = sessions.load()

    /**
     * Any string Instant.parse rejects yields 0 instead of throwing.
     */
    private fun parseInstant(iso: String): Long = runCatching { Instant.parse(iso).toEpochMilli() }.getOrDefault(0)

    class TotpRequiredException : Exception("totp_required")

    companion object {
        @Volatile private var instance: AuthRepository? = null

        // Double-checked locking on the volatile field; the first caller's application context is
        // kept and later contexts are ignored.
        fun get(context: Context): AuthRepository {
            return instance ?: synchronized(this) {
                instance ?: AuthRepository(context.applicationContext, SessionStore.get(context)).also { instance = it }
            }
        }
    }
}
