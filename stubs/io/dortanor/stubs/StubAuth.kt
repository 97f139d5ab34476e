/*
 * STAND-IN (backend replacement, see StubBackend.kt): accounts, sessions and token refresh, devices,
 * key backup, the escrow key, device linking and the v1/ws upgrade. Bodies are the app's own net DTOs.
 */
package io.dortanor.stubs

import io.dortanor.app.net.DeviceLinkConfirmRequest
import io.dortanor.app.net.DeviceLinkPrepareResponse
import io.dortanor.app.net.DeviceLinkStatusResponse
import io.dortanor.app.net.DeviceListEntry
import io.dortanor.app.net.EncryptionKeyRequest
import io.dortanor.app.net.EscrowKeyResponse
import io.dortanor.app.net.ExtraWrapDTO
import io.dortanor.app.net.KeyBackupBody
import io.dortanor.app.net.ListDevicesResponse
import io.dortanor.app.net.LoginRequest
import io.dortanor.app.net.LoginResponse
import io.dortanor.app.net.MeResponse
import io.dortanor.app.net.PushTokenRequest
import io.dortanor.app.net.PutDeviceLinkExtraWrapsRequest
import io.dortanor.app.net.PutDeviceLinkExtraWrapsResponse
import io.dortanor.app.net.RecoverPasswordRequest
import io.dortanor.app.net.RegisterRequest
import io.dortanor.app.net.RegisterResponse
import io.dortanor.app.net.SetRecoveryPassphraseRequest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters

/** A route that needs a valid bearer token; answers 401 without one. */
fun StubBackend.authed(method: String, path: String, handler: (StubBackend.Call, Session) -> MockResponse) =
    route(method, path) { call ->
        val s = StubState.session(call.bearer) ?: return@route error(401, "unauthorized")
        s.deviceId?.let { StubState.devices[it]?.lastSeenAt = now() }
        handler(call, s)
    }

inline fun <reified T> StubBackend.Call.body(): T = wire.decodeFromString(body)
inline fun <reified T> ok(value: T): MockResponse =
    MockResponse().setHeader("Content-Type", "application/json").setBody(wire.encodeToString(value))
fun noContent(): MockResponse = MockResponse().setResponseCode(204)

fun loginResponse(s: Session): LoginResponse = LoginResponse(
    userId = s.userId, sessionId = s.access.take(12), deviceId = s.deviceId,
    role = StubState.users[s.userId]?.role ?: "user",
    accessToken = s.access, accessExpiresAt = s.accessExpires.toString(),
    refreshToken = s.refresh, refreshExpiresAt = s.refreshExpires.toString(),
)

object Escrow {
    /** The server's escrow X25519 key: every message key is also wrapped to it. */
    val key = X25519PrivateKeyParameters(java.security.SecureRandom())
}

val keyBackups = ConcurrentHashMap<String, KeyBackupBody>()

/** A device-link token prepared by a signed-in device; consumed once by the new device's confirm. */
class DeviceLink(val token: String, val userId: String, val expires: java.time.Instant) {
    var targetDeviceId: String? = null
    var consumedAt: String? = null
}
val deviceLinks = ConcurrentHashMap<String, DeviceLink>()

/**
 * Message keys re-wrapped for a linked device by the approving device: device id -> message id ->
 * wrap. The chat area's message listing hands the entry for the asking device back as MessageDTO.extra_wrap.
 */
val linkExtraWraps = ConcurrentHashMap<String, ConcurrentHashMap<String, ExtraWrapDTO>>()

internal fun StubBackend.installAuth() {
    route("POST", "/v1/auth/register") { call ->
        val r = call.body<RegisterRequest>()
        if (r.email.isBlank() || r.password.isEmpty()) return@route error(400, "email and password are required")
        if (StubState.userByEmail(r.email) != null) return@route error(409, "email already registered")
        val u = User(newId(), r.email.trim(), r.displayName.trim(), sha256(r.password))
        u.recoveryPassphraseHash = r.recoveryPassphrase?.let(::sha256)
        u.duressPin = r.duressPin
        if (r.enableTotp) {
            u.totpSecret = Totp.newSecret(); u.totpEnabled = true
            repeat(8) { u.backupCodes += StubState.token().take(10) }
        }
        StubState.users[u.id] = u
        ok(RegisterResponse(u.id, u.totpEnabled, u.totpSecret.orEmpty(),
            u.totpSecret?.let { "otpauth://totp/Dortanor:${u.email}?secret=$it&issuer=Dortanor" }.orEmpty(),
            u.backupCodes.toList()))
    }
    route("POST", "/v1/auth/login") { call ->
        val r = call.body<LoginRequest>()
        val u = StubState.userByEmail(r.email)
        if (u == null || u.passwordHash != sha256(r.password)) return@route error(401, "invalid_credentials")
        if (u.totpEnabled) {
            val secret = u.totpSecret!!
            when {
                r.backupCode != null && u.backupCodes.remove(r.backupCode!!.trim()) -> Unit
                r.totpCode != null && Totp.verify(secret, r.totpCode!!) -> Unit
                r.totpCode == null && r.backupCode == null -> return@route error(401, "totp_required")
                else -> return@route error(401, "invalid_totp")
            }
        }
        val device = r.device?.let {
            Device(newId(), u.id, it.platform, it.displayName, it.publicIdentity, it.publicEncryptionKey, it.attestationOk)
                .also { d -> d.pushToken = it.pushToken; StubState.devices[d.id] = d }
        }
        ok(loginResponse(StubState.newSession(u, device?.id)))
    }
    route("POST", "/v1/auth/refresh") { call ->
        val old = StubState.byRefresh[call.json["refresh_token"]?.jsonPrimitive?.content]
            ?: return@route error(401, "invalid refresh token")
        if (old.refreshExpires.isBefore(java.time.Instant.now())) return@route error(401, "refresh token expired")
        if (old.deviceId?.let { StubState.devices[it]?.revoked } == true) return@route error(401, "device revoked")
        StubState.endSession(old)
        val u = StubState.users[old.userId] ?: return@route error(401, "unknown user")
        ok(loginResponse(StubState.newSession(u, old.deviceId)))
    }
    authed("POST", "/v1/auth/logout") { _, s -> StubState.endSession(s); noContent() }
    authed("GET", "/v1/auth/me") { _, s -> ok(MeResponse(s.userId, StubState.users[s.userId]!!.role)) }
    route("POST", "/v1/auth/recover") { call ->
        val r = call.body<RecoverPasswordRequest>()
        val u = StubState.userByEmail(r.email)
        if (u?.recoveryPassphraseHash == null || u.recoveryPassphraseHash != sha256(r.recoveryPassphrase))
            return@route error(401, "invalid recovery passphrase")
        u.passwordHash = sha256(r.newPassword)
        noContent()
    }
    authed("PUT", "/v1/auth/recovery-passphrase") { call, s ->
        StubState.users[s.userId]!!.recoveryPassphraseHash = sha256(call.body<SetRecoveryPassphraseRequest>().newPassphrase)
        noContent()
    }
    authed("GET", "/v1/devices/me") { _, s ->
        ok(ListDevicesResponse(StubState.devices.values.filter { it.userId == s.userId && !it.revoked }
            .sortedBy { it.createdAt }
            .map { DeviceListEntry(it.id, it.platform, it.displayName, it.publicIdentity, it.attestationOk, it.lastSeenAt, it.createdAt) }))
    }
    authed("POST", "/v1/devices/([^/]+)/revoke") { call, s ->
        val d = StubState.devices[call.param(1)]
        if (d == null || d.userId != s.userId) return@authed error(404, "no such device")
        d.revoked = true
        noContent()
    }
    authed("POST", "/v1/devices/link/prepare") { _, s ->
        val link = DeviceLink(StubState.token(), s.userId, java.time.Instant.now().plusSeconds(600))
        deviceLinks[link.token] = link
        ok(DeviceLinkPrepareResponse(link.token, link.expires.toString()))
    }
    authed("GET", "/v1/devices/link/status") { call, s ->
        val link = deviceLinks[call.query("token")]?.takeIf { it.userId == s.userId }
            ?: return@authed error(404, "no such link")
        val d = link.targetDeviceId?.let { StubState.devices[it] }
        val state = when {
            d != null -> "consumed"
            link.expires.isBefore(java.time.Instant.now()) -> "expired"
            else -> "pending"
        }
        ok(DeviceLinkStatusResponse(state, link.expires.toString(), link.consumedAt, d?.id, d?.publicEncryptionKey, d?.platform, d?.displayName))
    }
    route("POST", "/v1/devices/link/confirm") { call ->
        val r = call.body<DeviceLinkConfirmRequest>()
        val link = deviceLinks[r.token] ?: return@route error(404, "invalid link token")
        if (link.targetDeviceId != null) return@route error(409, "link token already used")
        if (link.expires.isBefore(java.time.Instant.now())) return@route error(410, "link token expired")
        val u = StubState.users[link.userId] ?: return@route error(404, "unknown user")
        val d = Device(newId(), u.id, r.platform, r.displayName, r.publicIdentity, r.publicEncryptionKey, r.attestationOk)
        d.pushToken = r.pushToken
        StubState.devices[d.id] = d
        link.targetDeviceId = d.id; link.consumedAt = now()
        ok(loginResponse(StubState.newSession(u, d.id)))
    }
    authed("POST", "/v1/devices/link/extra-wraps") { call, s ->
        val r = call.body<PutDeviceLinkExtraWrapsRequest>()
        val d = StubState.devices[r.targetDeviceId]
        if (d == null || d.userId != s.userId) return@authed error(404, "no such device")
        val m = linkExtraWraps.getOrPut(d.id) { ConcurrentHashMap() }
        r.wraps.forEach { m[it.messageId] = ExtraWrapDTO(it.ephemeralPub, it.wrapNonce, it.wrappedCek) }
        ok(PutDeviceLinkExtraWrapsResponse(r.wraps.size))
    }
    authed("PUT", "/v1/devices/push-token") { call, s ->
        s.deviceId?.let { StubState.devices[it]?.pushToken = call.body<PushTokenRequest>().token }
        noContent()
    }
    authed("PUT", "/v1/devices/encryption-key") { call, s ->
        val d = s.deviceId?.let { StubState.devices[it] } ?: return@authed error(400, "no device")
        StubState.devices[d.id] = Device(d.id, d.userId, d.platform, d.displayName, d.publicIdentity,
            call.body<EncryptionKeyRequest>().publicKey, d.attestationOk)
        noContent()
    }
    authed("GET", "/v1/keybackup/") { _, s -> keyBackups[s.userId]?.let { ok(it) } ?: error(404, "no backup") }
    authed("PUT", "/v1/keybackup/") { call, s -> keyBackups[s.userId] = call.body(); noContent() }
    authed("GET", "/v1/crypto/escrow-pubkey") { _, _ ->
        ok(EscrowKeyResponse(Base64.getEncoder().encodeToString(Escrow.key.generatePublicKey().encoded), "X25519"))
    }
    authed("GET", "/v1/ws") { _, s -> StubState.socketFor(s.userId) }
}
