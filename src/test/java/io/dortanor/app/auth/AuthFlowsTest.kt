/*
 * Runs the account flows through MainActivity's Compose screens: login, TOTP, registration,
 * password recovery, device linking and revoking, and the biometric lock. Each test starts the
 * activity with a cleared or stored session. Helpers then drive it by polling through until, which
 * pumps the main looper and the Compose clock while network work on other threads goes on. Raw
 * OkHttp calls to the same backend act as a second device of the account: they prepare or confirm
 * links and check the server's side of a flow. The scenario is kept in a field so the activity
 * left open by each test is closed after it.
 */
package io.dortanor.app.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.client.android.Intents
import io.dortanor.app.BuildConfig
import io.dortanor.app.MainActivity
import io.dortanor.app.appComposeRule
import io.dortanor.app.net.LoginResponse
import io.dortanor.app.net.NetworkModule
import io.dortanor.app.newAccount
import io.dortanor.app.openFromDrawer
import io.dortanor.app.signIn
import io.dortanor.app.security.BiometricPreference
import io.dortanor.app.signOutLocally
import io.dortanor.app.storage.SessionStore
import io.dortanor.stubs.Totp
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper

/** The account jobs run from MainActivity against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AuthFlowsTest {
    /**
     * effectsOnMain keeps its default of true, so screen coroutines run on the main looper, which
     * until pumps.
     */
    @get:Rule val rule = appComposeRule()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val sessions get() = SessionStore.get(ctx)

    private var scenario: ActivityScenario<MainActivity>? = null

    /** A screen left open would keep the main looper busy for the test classes after this one. */
    @After fun closeApp() { scenario?.close() }

    /**
     * Signing out first makes the launch land on the login screen.
     */
    private fun startAtLogin(): ActivityScenario<MainActivity> {
        signOutLocally()
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }

    /**
     * Polls cond until it holds or ms milliseconds pass; on a time-out the failure lists every
     * text on the screen.
     */
    private fun until(ms: Long = 20_000, what: String = "", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; screen: " + rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text } }
            // Each pass idles the main looper for 50 ms, advances the Compose clock by the same 50
            // ms, and sleeps 30 ms of real time so calls on other threads can finish.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            rule.mainClock.advanceTimeBy(50)
            Thread.sleep(30)
        }
    }

    /**
     * Unlike an onNodeWithText assertion, no match gives false rather than a failure, which suits
     * polling.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(text: String) = until(what = text) { shown(text) }
    /**
     * Fails if the label matches no node, or more than one.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)
    /**
     * Matches only nodes that have both the text and a click action, so a label that isn't a
     * button is skipped. The scroll is tried but its failure is ignored, so nodes that can't be
     * scrolled to are still clicked.
     */
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).apply { runCatching { performScrollTo() } }.performClick()

    /** The first text on screen that matches [re] (a secret or a link code the screen shows). */
    private fun textMatching(re: Regex): String = rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
        .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }
        .first { re.matches(it) }

    /**
     * The flow ended by asking for "conversations" (by navigating, or as the NavHost's start once a
     * session is stored). Until the chat area joins that route, the NavController refuses it, naming it.
     */
    /** The flow ends on the conversations list (its drawer's menu button). */
    private fun awaitConversations() =
        until(what = "conversations") { rule.onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isNotEmpty() }

    // ---- raw HTTP, as another device of the same account ----
    private val http = OkHttpClient()
    /**
     * Ignores response fields that LoginResponse doesn't declare.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Returns the status code and the body text. A body is sent as JSON, and a token adds a bearer
     * Authorization header.
     */
    private fun call(method: String, path: String, body: String? = null, token: String? = null): Pair<Int, String> {
        val req = Request.Builder().url(BuildConfig.DORTANOR_BASE_URL + path)
            .method(method, body?.toRequestBody("application/json".toMediaType()))
        token?.let { req.header("Authorization", "Bearer $it") }
        return http.newCall(req.build()).execute().use { it.code to it.body!!.string() }
    }
    /**
     * Leaves the device object without its closing brace, so callers close it or add keys:
     * otherDeviceLogin closes it with the first of its two closing braces, and the confirm body
     * drops its opening brace to merge its keys after the token.
     */
    private fun device(name: String) = """{"platform":"android","display_name":"$name","public_identity":"aWQ=",""" +
        """"public_encryption_key":"${java.util.Base64.getEncoder().encodeToString(ByteArray(32) { 9 })}","attestation_ok":false"""
    /**
     * Logs in over raw HTTP as a separate device with the given display name and decodes the
     * answer.
     */
    private fun otherDeviceLogin(email: String, password: String, name: String = "Pixel Other"): LoginResponse =
        json.decodeFromString(call("POST", "/v1/auth/login", """{"email":"$email","password":"$password","device":${device(name)}}}""").second)

    @Test fun logInOpensConversations() {
        val acc = newAccount()
        startAtLogin()
        type("Email", acc.email); type("Password", acc.password)
        click("Log in")
        awaitConversations()
        // The stored session must carry a device id.
        assertNotNull(sessions.load()?.deviceId)
    }

    @Test fun wrongPasswordShowsFriendlyError() {
        val acc = newAccount()
        startAtLogin()
        type("Email", acc.email); type("Password", "nope")
        click("Log in")
        waitText("Wrong email or password.")
        // No session is stored after the refusal.
        assertNull(sessions.load())
    }

    @Test fun totpAccountAsksForTheCodeThenLogsIn() {
        // nanoTime keeps the email unique on the shared backend.
        val email = "totp-${System.nanoTime()}@mail.test"
        // Registers directly through AuthRepository; totpSecret from the result lets the test
        // compute the code the login screen asks for.
        val reg = runBlocking { AuthRepository.get(ctx).register(email, "Tia", "pw123456", null, null, true) }
        startAtLogin()
        type("Email", email); type("Password", "pw123456")
        click("Log in")
        waitText("Authentication code")
        // The password alone stores no session while the code is still pending.
        assertNull(sessions.load())
        type("Authentication code", Totp.code(reg.totpSecret))
        click("Verify")
        awaitConversations()
        assertNotNull(sessions.load())
    }

    /**
     * A null passphrase leaves the recovery fields empty.
     */
    private fun fillRegisterForm(email: String, passphrase: String?) {
        click("Create account")
        waitText("Sign up")
        type("Email", email); type("Display name", "Reg"); type("Password", "pw123456"); type("Confirm password", "pw123456")
        passphrase?.let { type("Recovery passphrase", it); type("Confirm passphrase", it) }
    }

    @Test fun registerMakesKeysAccountAndKeyBackup() {
        startAtLogin()
        fillRegisterForm("reg-${System.nanoTime()}@mail.test", "long recovery words")
        click("Continue")
        // The keys screen must show before the conversations list; after that the key backup must
        // hold ciphertext.
        waitText("Creating your keys")
        awaitConversations()
        assertNotNull(sessions.load())
        assertTrue(runBlocking { NetworkModule.api.getKeyBackup() }.ciphertextB64.isNotEmpty())
    }

    @Test fun registerWithTotpTakesTheFirstCode() {
        startAtLogin()
        fillRegisterForm("regt-${System.nanoTime()}@mail.test", null)
        // The form's only toggleable node is switched on before continuing; onNode fails if more
        // than one node matches.
        rule.onNode(isToggleable()).apply { runCatching { performScrollTo() } }.performClick().assertIsOn()
        click("Continue")
        waitText("Set up two-factor authentication")
        assertTrue(shown("Backup codes"))
        // Reads the secret from the screen as 32 characters of the Base32 alphabet and turns it
        // into the current code.
        val secret = textMatching(Regex("[A-Z2-7]{32}"))
        type("6-digit code", Totp.code(secret))
        click("Verify")
        awaitConversations()
        assertNotNull(sessions.load())
    }

    @Test fun registerFormChecksItsFields() {
        startAtLogin()
        click("Create account")
        waitText("Sign up")
        // With every field empty, Continue stays disabled.
        rule.onNodeWithText("Continue").assertIsNotEnabled()
        type("Email", "x@mail.test"); type("Display name", "X"); type("Password", "one"); type("Confirm password", "two")
        click("Continue")
        waitText("Passwords don't match.")
        // Once the passwords match, the passphrase mismatch is the next error, and the form stays
        // on Sign up.
        rule.onNodeWithText("Confirm password").performTextReplacement("one")
        type("Recovery passphrase", "alpha"); type("Confirm passphrase", "beta")
        click("Continue")
        waitText("Passphrases don't match.")
        assertTrue(shown("Sign up"))
    }

    @Test fun recoverPasswordWithThePassphrase() {
        val email = "rec-${System.nanoTime()}@mail.test"
        // Registers with the passphrase "my passphrase", which the first reset attempt then gets
        // wrong.
        runBlocking { AuthRepository.get(ctx).register(email, "Rec", "old-pass", null, "my passphrase", false) }
        startAtLogin()
        click("Forgot password?")
        type("Email", email); type("Recovery passphrase", "wrong"); type("New password", "new-pass")
        click("Reset password")
        waitText("Wrong email or recovery passphrase.")
        rule.onNodeWithText("Recovery passphrase").performTextReplacement("my passphrase")
        click("Reset password")
        waitText("Password changed. You can log in now.")
        // A raw login with the new password must succeed, which shows the reset reached the
        // server.
        assertEquals(200, call("POST", "/v1/auth/login", """{"email":"$email","password":"new-pass"}""").first)
    }

    /** The scanner (the camera cannot run here) answers with [code], or is cancelled when it is null. */
    private fun scanAnswers(code: String?) = scenario!!.onActivity { a ->
        val sa = shadowOf(a)
        // Answers the request the scan button started for a result: RESULT_CANCELED with no data
        // when code is null, otherwise RESULT_OK with the code in the scanner's result extra.
        sa.receiveResult(sa.nextStartedActivityForResult.intent, if (code == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
            code?.let { Intent().putExtra(Intents.Scan.RESULT, it) })
    }

    @Test fun newDeviceLinksWithTheScannedCodeOfTheSignedInOne() {
        val acc = newAccount()
        // The other device, logged in over raw HTTP, prepares the link token as the side that is
        // already signed in.
        val other = otherDeviceLogin(acc.email, acc.password)
        val token = json.parseToJsonElement(call("POST", "/v1/devices/link/prepare", "{}", other.accessToken).second)
            .let { (it as kotlinx.serialization.json.JsonObject)["token"].toString().trim('"') }
        startAtLogin()
        click("Link from another device")
        // Each Scan code tap starts a new scanner request for scanAnswers to answer. A cancel and
        // an invalid code must each leave the login screen usable for the next try.
        click("Scan code"); scanAnswers(null)
        waitText("Scan cancelled.")
        click("Scan code"); scanAnswers("not-a-code")
        waitText("This code isn't valid.")
        click("Scan code"); scanAnswers(token)
        awaitConversations()
        val status = call("GET", "/v1/devices/link/status?token=$token", token = other.accessToken).second
        // The server's link status must name this app's stored device as the link's target.
        assertTrue(status, status.contains("\"target_device_id\":\"${sessions.load()!!.deviceId}\""))
    }

    /** Starts the app signed in as [acc] and opens [menu] from the conversations list's drawer. */
    private fun openSignedIn(acc: io.dortanor.app.Account, menu: String, before: () -> Unit = {}) {
        // before runs after signIn and before the launch, so anything it does on the server is
        // already there when the screen first loads.
        signOutLocally(); signIn(acc); before()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.openFromDrawer(menu)
    }

    @Test fun signedInDeviceApprovesALinkAndBackfills() {
        val acc = newAccount()
        openSignedIn(acc, "Devices")
        waitText("This device")
        click("Link a new device")
        waitText("Scan this code with the new device.")
        // Reads the link token from the screen as 48 lowercase hex characters.
        val token = textMatching(Regex("[0-9a-f]{48}"))
        // The confirm body merges the token with a new device's fields and is sent with no bearer
        // token.
        val confirm = """{"token":"$token",${device("New Tablet").removePrefix("{")}}"""
        assertEquals(200, call("POST", "/v1/devices/link/confirm", confirm).first)
        waitText("Done")
        // The signed-in device shows Done and then lists the new device.
        waitText("New Tablet")
    }

    @Test fun devicesListMarksThisDeviceAndRevokesAnother() {
        val acc = newAccount()
        openSignedIn(acc, "Devices", before = { otherDeviceLogin(acc.email, acc.password) })
        waitText("Pixel Other")
        // Exactly one row is marked as this device.
        assertEquals(1, rule.onAllNodesWithText("This device").fetchSemanticsNodes().size)
        // Index 1 is the other device's Revoke button; the test takes this device's row to be
        // listed first.
        rule.onAllNodesWithText("Revoke")[1].performClick()
        waitText("Revoke this device? It will be signed out.")
        // The dialog's Revoke button is told apart from the list's by its dialog ancestor.
        rule.onNode(hasText("Revoke") and hasAnyAncestor(isDialog())).performClick()
        waitText("Device revoked")
        until(what = "list without the other") { !shown("Pixel Other") }
        // Revoking this device ends its session: the refresh is refused and the session cleared.
        rule.onAllNodesWithText("Revoke")[0].performClick()
        rule.onNode(hasText("Revoke") and hasAnyAncestor(isDialog())).performClick()
        until(what = "session cleared") { sessions.load() == null }
    }

    @Test fun biometricLockFromPrivacySettingsLocksTheNextStartUntilThePromptSucceeds() {
        // Makes the shadow biometric manager report that authentication is possible.
        Shadow.extract<ShadowBiometricManager>(ctx.getSystemService(android.hardware.biometrics.BiometricManager::class.java)).setCanAuthenticate(true)
        openSignedIn(newAccount(), "Privacy and security")
        rule.onNode(isToggleable() and hasText("Biometric lock")).apply { runCatching { performScrollTo() } }.performClick()
        assertTrue(BiometricPreference.enabled.value)
        // A fresh launch after the lock is enabled must open on the lock screen.
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitText("Dortanor is locked")
        click("Unlock")
        // Idles the looper so the prompt is showing before the shadow answers it.
        ShadowLooper.idleMainLooper()
        // A lockout error must show its message and a retry; only the later successful prompt
        // leads to the conversations list.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts")
        waitText("Too many attempts")
        click("Try again")
        ShadowLooper.idleMainLooper()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        awaitConversations()
    }
}
