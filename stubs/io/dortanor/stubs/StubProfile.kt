/*
 * STAND-IN (backend replacement, see StubBackend.kt): the profile endpoints (own profile, privacy,
 * public profiles, photos, blocks, TOTP, geo lookup), the release feed with its APK file, and the
 * help website's pages. Plain files come from stubs/: help/<slug>[.<lang>].html (en, ru, cs) under /help,
 * the geo tables in geo/, releases/latest.json and the APK it names.
 */
package io.dortanor.stubs

import io.dortanor.app.net.BlockDTO
import io.dortanor.app.net.BlockRequest
import io.dortanor.app.net.BlocksListResponse
import io.dortanor.app.net.CityDTO
import io.dortanor.app.net.CountryDTO
import io.dortanor.app.net.ListCountriesResponse
import io.dortanor.app.net.ListUserPhotosResponse
import io.dortanor.app.net.PrivacyDTO
import io.dortanor.app.net.PrivacyPatchRequest
import io.dortanor.app.net.ProfileDTO
import io.dortanor.app.net.ProfilePatchRequest
import io.dortanor.app.net.ProfilePhotoRequest
import io.dortanor.app.net.SearchCitiesResponse
import io.dortanor.app.net.TotpDisableRequest
import io.dortanor.app.net.TotpEnrollResponse
import io.dortanor.app.net.TotpStatusResponse
import io.dortanor.app.net.TotpVerifyRequest
import io.dortanor.app.net.UserPhotoDTO
import java.io.File
import java.security.MessageDigest
import java.time.LocalDate
import java.time.Period
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okio.Buffer

/** Each user's own profile (display name and email live on [User]). */
val profiles = ConcurrentHashMap<String, ProfileDTO>()
/** Each user's photos, in order. */
val photos = ConcurrentHashMap<String, CopyOnWriteArrayList<UserPhotoDTO>>()
/** Who each user has blocked: blocker id → blocked id → the block. */
val blocks = ConcurrentHashMap<String, ConcurrentHashMap<String, BlockDTO>>()

fun profileOf(u: User): ProfileDTO {
    val p = profiles[u.id] ?: ProfileDTO(userId = u.id, displayName = u.displayName, privacy = PrivacyDTO())
    val age = p.dob?.let { runCatching { Period.between(LocalDate.parse(it), LocalDate.now()).years }.getOrNull() }
    return p.copy(email = u.email, displayName = u.displayName, role = u.role, age = age)
}

/** What [viewer] may see of [u]'s profile: the fields its privacy settings leave shown. */
fun publicProfileOf(u: User, viewer: String): ProfileDTO {
    val p = profileOf(u)
    if (viewer == u.id) return p
    val s = p.privacy ?: PrivacyDTO()
    return p.copy(
        email = null, privacy = null, role = null,
        phone = p.phone.takeIf { s.showPhone }, dob = p.dob.takeIf { s.showDob }, age = p.age.takeIf { s.showAge },
        middleName = p.middleName.takeIf { s.showMiddleName }, lastName = p.lastName.takeIf { s.showLastName },
        city = p.city.takeIf { s.showCity }, region = p.region.takeIf { s.showCity },
        countryCode = p.countryCode.takeIf { s.showCountry },
    )
}

private fun stubFile(path: String) = File("stubs", path)

private fun String?.orKeep(old: String?): String? = if (this == null) old else trim().ifEmpty { null }

private val countries by lazy {
    stubFile("geo/countries.tsv").readLines().filter { it.isNotBlank() && !it.startsWith("#") }
        .map { it.split('\t').let { c -> CountryDTO(c[0], c[1], c[2]) } }
}
private val cities by lazy {
    stubFile("geo/cities.tsv").readLines().filter { it.isNotBlank() && !it.startsWith("#") }
        .map { it.split('\t').let { c -> CityDTO(c[0].toLong(), c[1], c[2], c[3], c[4], c[5].toInt()) } }
}

internal fun StubBackend.installProfile() {
    authed("GET", "/v1/profile/") { _, s -> ok(profileOf(StubState.users[s.userId]!!)) }
    authed("PATCH", "/v1/profile/") { call, s ->
        val u = StubState.users[s.userId]!!
        val r = call.body<ProfilePatchRequest>()
        val username = r.username?.trim()?.removePrefix("@")
        if (!username.isNullOrEmpty()) {
            if (!Regex("[A-Za-z0-9_]{3,32}").matches(username)) return@authed error(400, "invalid username")
            if (profiles.values.any { it.userId != u.id && it.username.equals(username, true) })
                return@authed error(409, "username taken")
        }
        if (r.displayName != null && r.displayName!!.isBlank()) return@authed error(400, "display name required")
        r.dob?.let { if (runCatching { LocalDate.parse(it) }.isFailure) return@authed error(400, "invalid dob") }
        r.displayName?.let { u.displayName = it.trim() }
        val p = profileOf(u)
        profiles[u.id] = p.copy(
            username = username.orKeep(p.username), phone = r.phone.orKeep(p.phone),
            firstName = r.firstName.orKeep(p.firstName), middleName = r.middleName.orKeep(p.middleName),
            lastName = r.lastName.orKeep(p.lastName), dob = if (r.clearDob) null else r.dob ?: p.dob,
            bio = r.bio.orKeep(p.bio), city = r.city.orKeep(p.city), region = r.region.orKeep(p.region),
            countryCode = r.countryCode.orKeep(p.countryCode),
            avatarId = if (r.clearAvatar) null else r.avatarAttachmentId ?: p.avatarId,
        )
        ok(profileOf(u))
    }
    authed("PATCH", "/v1/profile/privacy") { call, s ->
        val u = StubState.users[s.userId]!!
        profiles[u.id] = profileOf(u).copy(privacy = call.body<PrivacyPatchRequest>().privacy)
        ok(profileOf(u))
    }
    authed("GET", "/v1/users/([^/]+)/profile") { call, s ->
        val u = StubState.users[call.param(1)] ?: return@authed error(404, "no such user")
        ok(publicProfileOf(u, s.userId))
    }

    // ---- photos: three attachments each; the newest becomes the avatar ----
    authed("GET", "/v1/users/([^/]+)/photos") { call, _ ->
        ok(ListUserPhotosResponse(photos[call.param(1)].orEmpty().toList()))
    }
    authed("POST", "/v1/profile/photos") { call, s ->
        val r = call.body<ProfilePhotoRequest>()
        val list = photos.getOrPut(s.userId) { CopyOnWriteArrayList() }
        val photo = UserPhotoDTO(newId(), s.userId, list.size, r.photo_blob_id_small, r.photo_blob_id_medium,
            r.photo_blob_id_full, now())
        list += photo
        val u = StubState.users[s.userId]!!
        profiles[u.id] = profileOf(u).copy(avatarId = photo.fullId)
        ok(photo)
    }
    authed("DELETE", "/v1/profile/photos/([^/]+)") { call, s ->
        val list = photos[s.userId]
        val photo = list?.firstOrNull { it.id == call.param(1) } ?: return@authed error(404, "no such photo")
        list.remove(photo)
        val u = StubState.users[s.userId]!!
        val p = profileOf(u)
        if (p.avatarId == photo.fullId) profiles[u.id] = p.copy(avatarId = list.lastOrNull()?.fullId)
        noContent()
    }

    // ---- blocks ----
    authed("GET", "/v1/blocks/") { _, s ->
        ok(BlocksListResponse(blocks[s.userId]?.values.orEmpty().sortedBy { it.createdAt }.map { b ->
            val u = StubState.users[b.userId]
            b.copy(displayName = u?.displayName ?: b.displayName, username = u?.let { profileOf(it).username })
        }))
    }
    authed("POST", "/v1/blocks/") { call, s ->
        val r = call.body<BlockRequest>()
        val u = StubState.users[r.userId] ?: return@authed error(404, "no such user")
        if (u.id == s.userId) return@authed error(400, "cannot block yourself")
        blocks.getOrPut(s.userId) { ConcurrentHashMap() }[u.id] = BlockDTO(u.id, u.displayName, null, r.reason, now())
        noContent()
    }
    authed("DELETE", "/v1/blocks/([^/]+)") { call, s ->
        blocks[s.userId]?.remove(call.param(1)) ?: return@authed error(404, "not blocked")
        noContent()
    }

    // ---- TOTP: enrol keeps a pending secret until a code verifies it ----
    authed("GET", "/v1/profile/totp") { _, s -> ok(TotpStatusResponse(StubState.users[s.userId]!!.totpEnabled)) }
    authed("POST", "/v1/profile/totp/enroll") { _, s ->
        val u = StubState.users[s.userId]!!
        if (u.totpEnabled) return@authed error(409, "already enrolled")
        u.totpSecret = Totp.newSecret()
        u.backupCodes.clear(); repeat(8) { u.backupCodes += StubState.token().take(10) }
        ok(TotpEnrollResponse(u.totpSecret!!, "otpauth://totp/Dortanor:${u.email}?secret=${u.totpSecret}&issuer=Dortanor",
            u.backupCodes.toList()))
    }
    authed("POST", "/v1/profile/totp/verify") { call, s ->
        val u = StubState.users[s.userId]!!
        val secret = u.totpSecret ?: return@authed error(400, "not enrolling")
        if (!Totp.verify(secret, call.body<TotpVerifyRequest>().code)) return@authed error(400, "invalid code")
        u.totpEnabled = true
        noContent()
    }
    authed("DELETE", "/v1/profile/totp") { call, s ->
        val u = StubState.users[s.userId]!!
        if (u.totpEnabled) {
            val r = call.body<TotpDisableRequest>()
            val ok = r.code?.let { Totp.verify(u.totpSecret!!, it) } == true ||
                r.backupCode?.let { u.backupCodes.remove(it.trim()) } == true
            if (!ok) return@authed error(400, "invalid code")
        }
        u.totpEnabled = false; u.totpSecret = null; u.backupCodes.clear()
        noContent()
    }

    // ---- geo lookup from stubs/geo ----
    authed("GET", "/v1/geo/countries") { _, _ -> ok(ListCountriesResponse(countries)) }
    authed("GET", "/v1/geo/cities") { call, _ ->
        val country = call.query("country").orEmpty()
        val q = call.query("q").orEmpty().trim()
        val limit = call.query("limit")?.toIntOrNull() ?: 20
        ok(SearchCitiesResponse(cities.filter {
            it.countryCode.equals(country, true) && (it.name.startsWith(q, true) || it.asciiName.startsWith(q, true))
        }.sortedByDescending { it.population }.take(limit)))
    }

    // ---- release feed and APK from stubs/releases ----
    route("GET", "/v1/releases/apk/latest") { call ->
        val latest = wire.parseToJsonElement(stubFile("releases/latest.json").readText()) as kotlinx.serialization.json.JsonObject
        val file = latest["file"]!!.jsonPrimitive.content
        val bytes = stubFile("releases/$file").readBytes()
        val base = call.request.requestUrl!!.newBuilder().encodedPath("/").build().toString().trimEnd('/')
        json(buildJsonObject {
            put("version", latest["version"]!!.jsonPrimitive.content)
            put("sha256", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
            put("size", bytes.size)
            put("url", "$base/releases/$file")
        })
    }
    route("GET", "/releases/([A-Za-z0-9._-]+\\.apk)") { call ->
        val f = stubFile("releases/${call.param(1)}")
        if (!f.isFile) error(404, "no such file")
        else okhttp3.mockwebserver.MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
            .setBody(Buffer().write(f.readBytes()))
    }

    // ---- the help website: /help/<slug>[.<lang>].html ----
    route("GET", "/help/([a-z]+(\\.[a-z]{2})?\\.html)") { call ->
        val f = stubFile("help/${call.param(1)}")
        if (!f.isFile) error(404, "no such page")
        else okhttp3.mockwebserver.MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(f.readText())
    }
}
