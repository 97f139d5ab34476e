/*
 * Drives the profile area's screens end to end. Each test signs an account in, launches the main
 * activity, reaches a screen through the drawer and acts on it through the helpers. It then checks
 * both what the screen shows and what the backend or a stored preference now holds. Robolectric's
 * main looper advances only when the helpers tick it, so every wait also runs 50 ms of the app's
 * pending work. One activity scenario is kept per test and closed after it.
 */
package io.dortanor.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.RingtoneManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.dortanor.app.auth.AuthRepository
import io.dortanor.app.net.BlockRequest
import io.dortanor.app.net.NetworkModule
import io.dortanor.app.net.ProfilePatchRequest
import io.dortanor.app.privacy.DuressCooldown
import io.dortanor.app.privacy.DuressModeState
import io.dortanor.app.privacy.PrivateChatsPreference
import io.dortanor.app.privacy.SecretCodePreference
import io.dortanor.app.profile.LanguagePreference
import io.dortanor.app.push.MessageSyncService
import io.dortanor.app.push.NotificationSoundPreference
import io.dortanor.app.push.NotificationsPreference
import io.dortanor.app.push.NotifyKind
import io.dortanor.app.security.BiometricPreference
import io.dortanor.app.storage.ChatDiskCache
import io.dortanor.app.storage.SessionStore
import io.dortanor.stubs.Totp
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowProcess

/** The profile area's jobs, each run from MainActivity against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileScreensTest {
    @get:Rule val rule = appComposeRule()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val api get() = NetworkModule.api
    /**
     * Set by each launch and closed in closeApp. relaunchOnPassphrase closes the previous one
     * before starting another.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** Starts the app signed in as [acc] (on the conversations list) and opens [menu] from its drawer. */
    private fun open(menu: String, acc: Account = newAccount()): Account {
        // Clears any session an earlier test left before signing in, so the app opens on this
        // account's conversations list.
        signOutLocally()
        signIn(acc)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        fromDrawer(menu)
        return acc
    }

    private fun fromDrawer(label: String) {
        rule.waitText("Chats")
        rule.openFromDrawer(label)
        rule.waitForIdle()
    }

    /** A screen left open would keep the main looper busy for the tests after this one. */
    @After fun closeApp() { if (::scenario.isInitialized) scenario.close() }

    /**
     * Goes back through the activity's dispatcher, as a system back press would, then lets the UI
     * settle.
     */
    private fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }.also { rule.waitForIdle() }

    /**
     * Matches text as a substring, so a prefix such as a handle's start is enough. On timeout the
     * error lists the screen's visible text, read on the activity's thread, to show where the app
     * actually was.
     */
    private fun ComposeTestRule.waitText(text: String, timeoutMs: Long = 15_000) = try {
        waitUntil(timeoutMs) { tick(); onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("'$text' not shown; screen: ${scenario.let { s -> var t = listOf<String>(); s.onActivity { t = visibleText(it) }; t }}", e)
    }

    /** Lets the app's main thread run its due work and 50 ms of its delays (its clock moves only when told). */
    private fun tick() = ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)

    /** Waits until the backend reports [done], letting the app's main thread run meanwhile. */
    private fun server(timeoutMs: Long = 10_000, done: suspend () -> Boolean) =
        rule.waitUntil(timeoutMs) { tick(); runBlocking { done() } }

    /**
     * Waits until more than index nodes carry exactly this text, then clicks the one at index.
     * Exact matching keeps "Save" from also matching "Save and back up". The scroll is attempted
     * but its failure is ignored, because a node outside any scrolling container cannot scroll.
     */
    private fun click(text: String, index: Int = 0) = rule.also { r -> r.waitUntil(15_000) { tick(); r.onAllNodesWithText(text).fetchSemanticsNodes().size > index } }
        .onAllNodesWithText(text)[index].also { runCatching { it.performScrollTo() } }.performClick().also { rule.waitForIdle() }

    /**
     * Finds an editable field whose text includes the label and appends to what it already holds.
     * Callers that need a fresh value clear the field first.
     */
    private fun type(label: String, text: String) = (hasSetTextAction() and hasText(label))
        .also { f -> rule.waitUntil(15_000) { tick(); rule.onAllNodes(f).fetchSemanticsNodes().isNotEmpty() } }.let(rule::onNode).also { runCatching { it.performScrollTo() } }.performTextInput(text)

    @Test fun myProfileShowsDetailsSharesQrAndSignsOut() {
        val acc = newAccount("Petra")
        signIn(acc)
        // Eight characters of the account's email (indices 6 to 13) go into the username, which
        // the shared link below must contain in full.
        val username = "petra_${acc.email.substring(6, 14)}"
        // Set through the API before launch, so the profile screen has to load these fields from
        // the backend.
        runBlocking { api.patchMyProfile(ProfilePatchRequest(username = username, phone = "+420 777 123 456")) }
        open("Profile", acc)
        rule.waitText("+420 777 123 456")
        rule.waitText(acc.email)
        click("QR code")
        rule.waitText("Your profile QR")
        rule.waitText("@petra_")
        click("Share")
        var chooser: Intent? = null
        // Started activities are drained one by one until the share chooser turns up; any started
        // before it are consumed and ignored.
        rule.waitUntil(10_000) { tick()
            chooser = generateSequence { shadowOf(ctx as android.app.Application).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
            chooser != null
        }
        // The chooser wraps the actual send intent, whose text carries the link.
        val sent = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Add me on Dortanor: dortanor://user/$username", sent.getStringExtra(Intent.EXTRA_TEXT))
        click("Done")
        click("Sign out")
        rule.waitText("Log in")
        // Signing out must leave no stored session.
        assertEquals(null, io.dortanor.app.storage.SessionStore.get(ctx).load())
    }

    @Test fun storedLanguageWrapsTheActivityAndTheChoiceReplacesIt() {
        // Stored before launch, so the activity is created in Czech and the drawer and menu labels
        // below are Czech.
        LanguagePreference.set(ctx, "cs")
        signOutLocally()
        signIn(newAccount())
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.openFromDrawer("Profil", "Nabídka")
        scenario.onActivity { assertEquals("cs", it.resources.configuration.locales[0].language) }
        click("Jazyk")
        click("English")
        assertEquals("en", LanguagePreference.get(ctx))
        rule.waitText("Sign out")
        scenario.onActivity { assertEquals("en", it.resources.configuration.locales[0].language) }
        // Reset so later tests start in the system language.
        LanguagePreference.set(ctx, "")
    }

    // Tall, as below: the privacy policy lies low in the drawer.
    @Config(qualifiers = "w400dp-h1000dp")
    @Test fun pickedLanguageTranslatesDrawerProfileAndPrivacyPolicyAndSystemDefaultBringsEnglishBack() {
        open("Profile")
        // (language row, choice) and then the new language's sign-out, menu, drawer items and policy text.
        for ((pick, shown) in listOf(
            listOf("Language", "Русский") to listOf("Выйти", "Меню", "Политика конфиденциальности", "Профиль", "Сервер хранит только шифротекст"),
            listOf("Язык", "Как в системе") to listOf("Sign out", "Menu", "Privacy policy", "Profile", "The server stores only ciphertext"),
        )) {
            // The five-element list destructures into its labels, in the order given above.
            val (signOut, menu, policy, profile, text) = shown
            pick.forEach { click(it) }
            rule.waitText(signOut)
            back()
            rule.openFromDrawer(policy, menu)
            // Wrapped so a timeout reports the page data actually loaded.
            runCatching { rule.waitUntil(15_000) { tick(); webViewData()?.contains(text) == true } }
                .onFailure { throw AssertionError("$policy: ${webViewData()}", it) }
            click("✕")
            rule.openFromDrawer(profile, menu)
        }
        // The system-default choice is stored as an empty string.
        assertEquals("", LanguagePreference.get(ctx))
    }

    @Test fun pickedPhotoBecomesAvatarAndCarouselPhotoCanBeDeleted() {
        open("Profile")
        rule.waitText("Sign out")
        rule.onAllNodesWithContentDescription("Change photo").onFirst().performClick()
        rule.waitForIdle()
        // The picked file is a 300×200 JPEG written into the cache.
        val jpeg = File(ctx.cacheDir, "pick.jpg").apply {
            outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        scenario.onActivity {
            // The picker was started for a result. Answering that same intent with the file's URI
            // hands the pick back to the screen.
            val started = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpeg)))
        }
        // Waits for at least two nodes described as Avatar; the second one is used below to open
        // the photo.
        rule.waitUntil(20_000) { tick(); rule.onAllNodesWithContentDescription("Avatar").fetchSemanticsNodes().size >= 2 }
        val me = runBlocking { api.getMyProfile() }
        // The upload must have made exactly one photo, and the profile's avatar must be its
        // full-size id.
        val photo = runBlocking { api.listUserPhotos(me.userId).photos.single() }
        assertEquals(photo.fullId, me.avatarId)
        rule.onAllNodesWithContentDescription("Avatar")[1].performClick()
        click("Delete photo")
        // Deletion is confirmed at the backend, polled until the photo list is empty.
        server { api.listUserPhotos(me.userId).photos.isEmpty() }
    }

    @Test fun editProfileSavesFieldsCountryAndCity() {
        val acc = open("Profile")
        click("Edit")
        rule.waitText("Edit profile")
        type("First name", "Jana")
        type("Last name", "Novak")
        type("Date of birth", "1990-05-17")
        click("Country")
        click("Czechia")
        // A prefix of the city brings up suggestions; picking one sets city and region together.
        type("City", "Br")
        rule.waitText("Brno, South Moravian")
        click("Brno, South Moravian")
        // Flips the switch from its loaded state, and the wait below confirms it is off on the
        // backend.
        click("Show last name on profile")
        click("Save")
        server { api.getMyProfile().privacy?.showLastName == false }
        val p = runBlocking { api.getMyProfile() }
        // The last name is not in this list; only the switch about showing it is checked.
        assertEquals(listOf("Jana", "1990-05-17", "Brno", "South Moravian", "CZ"), listOf(p.firstName, p.dob, p.city, p.region, p.countryCode))
        assertFalse(p.privacy!!.showLastName)
        rule.waitText("Jana Novak")
        rule.waitText("Brno, South Moravian, CZ")
        // Editing the names leaves the display name the account was created with.
        assertEquals(acc.name, p.displayName)
    }

    @Test fun privacySwitchesSaveAndRecoveryPassphraseBacksUpAndRestores() {
        open("Privacy and security")
        rule.waitText("Find me by name")
        click("Find me by name")
        // Index 0 is the first exact Save on the screen, the one for the privacy switches.
        click("Save", 0)
        server { api.getMyProfile().privacy?.searchableByName == true }
        type("New passphrase", "short")
        rule.waitText("Passphrase is too short.")
        // Appended to "short", so the field ends as "short but longer now", equal to the
        // confirmation.
        type("New passphrase", " but longer now")
        type("Confirm passphrase", "short but longer now")
        click("Save and back up")
        // Backup and restore get up to 60 s, longer than the helpers' default.
        rule.waitText("Passphrase saved and keys backed up.", 60_000)
        click("Restore messages")
        rule.waitText("A key backup was found")
        type("Recovery passphrase", "wrong passphrase")
        click("Restore")
        rule.waitText("Couldn't restore", 60_000)
        click("Later")
        rule.waitText("Your keys were not restored")
        click("Close")
        click("Restore messages")
        type("Recovery passphrase", "short but longer now")
        click("Restore")
        rule.waitText("Your keys were restored", 60_000)
        click("Close")
        // "1221" reads the same backwards, which the screen refuses. Index 1 is the secret code's
        // Save.
        type("Secret code", "1221")
        click("Save", 1)
        rule.waitText("Your code reads the same backwards")
        click("Manage")
        rule.waitText("Turn on")
    }

    /** The app started again behind its lock, on the lock's passphrase path. */
    private fun relaunchOnPassphrase() {
        if (::scenario.isInitialized) scenario.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Both callers have turned the biometric lock on beforehand, so the launch shows the lock.
        click("Use passphrase")
    }

    private fun enterCode(code: String) {
        // Replaces rather than appends, so an earlier wrong code does not stay in the field. Both
        // nodes are looked up inside the dialog only.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(code)
        rule.onNode(hasText("Unlock") and hasAnyAncestor(isDialog())).performClick()
        rule.waitForIdle()
    }

    /** The list has loaded (its saved-messages chat) without [name]. */
    private fun listedWithout(name: String) {
        rule.waitText("Saved messages")
        // After the list has appeared, polls until no node carries exactly this name.
        rule.waitUntil(15_000) { tick(); rule.onAllNodesWithText(name).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun privateChatHidesAndTheLockCodesShowItKeepItHiddenForTheCooldownOrWipeTheApp() {
        val me = newAccount()
        signIn(me)
        // The peer opens a direct conversation with this account, whose id is read through the
        // API, then disconnects. The returned conversation is reused for the disk cache below.
        val chat = Peer(newAccount("Bob")).run { direct(runBlocking { api.getMyProfile().userId }).also { close() } }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The chat made private from its info screen leaves the list.
        click("Bob")
        rule.waitText("Message")
        // The second tap, on the conversation's header, opens its info screen with the private
        // switch.
        click("Bob")
        rule.onNode(isToggleable() and hasAnySibling(hasText("Private chat"))).performScrollTo().performClick()
        // Two back presses: info screen to conversation, then conversation to list.
        back(); back()
        listedWithout("Bob")
        // Codes, cooldown and the lock, from privacy settings.
        fromDrawer("Privacy and security")
        type("Secret code", "2580")
        click("Save", 1)
        type("Duress code", "1357")
        click("Save", 1)
        click("1 hour")
        // Turning on the biometric lock makes the relaunches below start behind the lock.
        rule.onNode(isToggleable() and hasText("Biometric lock")).performScrollTo().performClick()
        // A wrong code is refused; the secret code unlocks with the private chat listed, and it can be hidden again.
        relaunchOnPassphrase()
        // A code matching none of the stored ones is refused.
        enterCode("9999")
        rule.waitText("Incorrect passphrase.")
        enterCode("2580")
        rule.waitText("Bob")
        // Hides the revealed private chats again.
        rule.onAllNodesWithContentDescription("Hidden chats").onFirst().performClick()
        listedWithout("Bob")
        // "Only after the duress code" lists private chats until the duress code is typed.
        fromDrawer("Privacy and security")
        click("Only after the duress code")
        back()
        rule.waitText("Bob")
        relaunchOnPassphrase()
        // Taken just before the duress code is entered, so the one-hour expiry should land within
        // a minute after this plus an hour.
        val before = System.currentTimeMillis()
        enterCode("1357")
        listedWithout("Bob")
        // 3_600_000 ms is one hour; the upper bound leaves 60 s for the unlock itself.
        assertTrue(DuressModeState.expiresAt.value - before in 3_600_000L..3_660_000L)
        fromDrawer("Privacy and security")
        rule.waitText("Settings locked")
        // While duress mode is active the settings show as locked, and the secret code field is
        // absent.
        assertTrue(rule.onAllNodesWithText("Secret code").fetchSemanticsNodes().isEmpty())
        // An hour later (duress mode reads the wall clock) the list, on resuming, ends duress mode.
        @Suppress("UNCHECKED_CAST")
        (DuressModeState::class.java.getDeclaredField("_expiresAt").apply { isAccessible = true }.get(null) as MutableStateFlow<Long>).value = 1L
        // The expiry was just set to 1 ms after the epoch, long past. Going back resumes the list,
        // which must find duress mode over and show the chat again.
        back()
        rule.waitText("Bob")
        assertFalse(DuressModeState.active.value)
        // The secret code typed backwards clears the session and caches, then ends the process.
        // The list's own snapshot may have gone to an earlier test's application (view models get theirs from a
        // static factory, made once per JVM), so this one's caches are filled here.
        File(ctx.cacheDir, "seen.jpg").writeText("x")
        // Saved so the wipe has a non-empty conversation cache to clear.
        ChatDiskCache.saveConversations(ctx, listOf(chat))
        relaunchOnPassphrase()
        // The secret code reversed: 2580 becomes 0852.
        enterCode("0852")
        assertNull(SessionStore.get(ctx).load())
        assertFalse(File(ctx.cacheDir, "seen.jpg").exists())
        assertTrue(ChatDiskCache.loadConversations(ctx).isEmpty())
        // The wipe ends by killing the process, which Robolectric records instead of exiting.
        rule.waitUntil(5_000) { tick(); ShadowProcess.wasKilled(android.os.Process.myPid()) }
    }

    @Test fun theSecretCodeEndsADuressModeKeptUntilTurnedOff() {
        // State is set directly, not through screens: a secret code, duress mode kept until
        // cleared and already active, and the biometric lock so that the launch shows the lock.
        SecretCodePreference.set("2580")
        DuressModeState.setCooldown(DuressCooldown.UntilCleared)
        DuressModeState.activate()
        BiometricPreference.set(ctx, true)
        signIn(newAccount())
        relaunchOnPassphrase()
        enterCode("2580")
        rule.waitText("Chats")
        assertFalse(DuressModeState.active.value)
        // Private chats must show again once duress mode is over; the combined flag is polled
        // while the looper ticks.
        rule.waitUntil(15_000) { tick(); !PrivateChatsPreference.effectivePrivateHidden.value }
    }

    @Test fun blocksListAndUnblock() {
        val other = newAccount("Mallory")
        signIn(other)
        // Read while the blocked account is signed in. The next sign-in makes the blocking account
        // current.
        val otherId = runBlocking { api.getMyProfile().userId }
        val me = newAccount()
        signIn(me)
        // The block exists before the screen opens, so the list must load it and its reason from
        // the backend.
        runBlocking { api.createBlock(BlockRequest(otherId, "spam")) }
        open("Blocked users", me)
        rule.waitText("Mallory")
        rule.waitText("spam")
        click("Unblock")
        rule.waitText("You haven't blocked anyone.")
        // Unblocking must reach the backend, not only clear the screen.
        assertTrue(runBlocking { api.listBlocks().blocks.isEmpty() })
    }

    @Test fun twoFactorEnrolsRefusesWrongCodeIsEnforcedAtLoginAndTurnsOff() {
        val acc = open("Privacy and security")
        click("Manage")
        rule.waitText("Turn on")
        click("Turn on")
        rule.waitText("Backup codes")
        var secret = ""
        // The enrolment secret is the visible text made of exactly 32 base32 characters (A–Z and
        // 2–7).
        scenario.onActivity { a -> secret = visibleText(a).first { Regex("[A-Z2-7]{32}").matches(it) } }
        // Adds one to the current code and wraps it to six digits. For example, 123456 becomes
        // 123457 and 999999 becomes 000000, so it never equals the right code.
        val wrong = ((Totp.code(secret).toInt() + 1) % 1_000_000).toString().padStart(6, '0')
        type("6-digit code", wrong)
        click("Verify")
        // The refused code surfaces as the backend's HTTP 400.
        rule.waitText("HTTP 400")
        // The field still holds the wrong code and type appends, so it is cleared first.
        rule.onNode(hasSetTextAction() and hasText("6-digit code")).performScrollTo().performTextClearance()
        type("6-digit code", Totp.code(secret))
        click("Verify")
        rule.waitText("Turn off")
        // Once enrolled, a login without a code must fail and one with a current code must
        // succeed. The success check carries the exception text as its message.
        val refused = runCatching { runBlocking { AuthRepository.get(ctx).login(acc.email, acc.password, null) } }
        assertTrue(refused.isFailure)
        val again = runCatching { runBlocking { AuthRepository.get(ctx).login(acc.email, acc.password, Totp.code(secret)) } }
        assertTrue(again.exceptionOrNull()?.toString(), again.isSuccess)
        // Turning two-factor off also asks for a current code.
        type("6-digit code", Totp.code(secret))
        click("Turn off")
        rule.waitText("Turn on")
        assertFalse(runBlocking { api.totpStatus().enrolled })
    }

    @Test fun notificationSwitchesSoundPickerAndBackgroundSyncChangeTheSettings() {
        open("Notifications")
        rule.waitText("Deleted messages")
        fun toggle(title: String) = rule.onNode(isToggleable() and hasAnySibling(hasText(title)))
            .also { runCatching { it.performScrollTo() } }.performClick().also { rule.waitForIdle() }
        // A kind missing from the flags counts as off.
        val deletions = NotificationsPreference.flags.value[NotifyKind.Delete] ?: false
        toggle("Deleted messages")
        assertEquals(!deletions, NotificationsPreference.flags.value[NotifyKind.Delete])
        // Index 0 is the first Change button, the one for message sounds.
        click("Change", 0)
        scenario.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult
            assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.action)
            // An empty result intent carries no chosen ringtone, which the screen shows as Silent.
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent())
        }
        rule.waitText("Current: Silent")
        assertEquals("Silent", NotificationSoundPreference.message.value.label)
        val sync = NotificationsPreference.backgroundSync.value
        toggle("Background sync")
        assertEquals(!sync, NotificationsPreference.backgroundSync.value)
        // The sync service is expected to start only when sync was off and has just been turned
        // on.
        if (!sync) assertEquals(MessageSyncService::class.java.name, shadowOf(ctx as android.app.Application).nextStartedService.component?.className)
    }

    @Test fun aboutShowsVersionOffersUpdateAndHandsTheApkToTheInstaller() {
        open("About")
        rule.waitText("Version ${BuildConfig.VERSION_NAME}")
        rule.waitText("Update available — 2.11.0")
        click("Update")
        // The list may have asked for battery settings first: the installer's view is the one looked for.
        var found: Intent? = null
        rule.waitUntil(10_000) { tick()
            // Drains started activities until the installer's view intent turns up.
            found = generateSequence { shadowOf(ctx as android.app.Application).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            found != null
        }
        val intent = found!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The downloaded file is kept under the cache's apk folder and holds the backend's
        // content.
        assertTrue(File(ctx.cacheDir, "apk/dortanor-latest.apk").readText().contains("placeholder"))
        // Once the installed app is that release, the check offers no update.
        shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName).versionName = "2.11.0"
        io.dortanor.app.help.ReleaseChecker.check(ctx)
        // Polled without ticking the looper.
        rule.waitUntil(10_000) { !io.dortanor.app.help.ReleaseChecker.updateAvailable.value }
    }

    // A tall screen: the drawer's lower items (policies, terms, contact) lie below a small one's edge.
    @Config(qualifiers = "w400dp-h1000dp")
    @Test fun helpPagesShowTheWebsiteTextAndContactShowsItsCards() {
        for ((title, text) in listOf(
            "Privacy policy" to "The server stores only ciphertext",
            "Security policy" to "Report security problems",
            "Terms of use" to "Use Dortanor lawfully",
        )) {
            // The first page launches the app signed in. The later ones reuse that session through
            // the drawer after ✕ closes the previous page.
            if (title == "Privacy policy") open(title) else fromDrawer(title)
            runCatching { rule.waitUntil(15_000) { tick(); webViewData()?.contains(text) == true } }
                .onFailure { throw AssertionError("$title: ${webViewData()}", it) }
            click("✕")
        }
        fromDrawer("Contact us")
        rule.waitText("Security issues")
        rule.waitText("Write to our support team")
    }

    private fun webViewData(): String? {
        // Searches the decor view depth first for the first WebView and returns the data last
        // passed to its loadDataWithBaseURL. It returns null if there is no WebView or nothing was
        // loaded that way. The search runs on the activity's thread.
        var data: String? = null
        scenario.onActivity { a ->
            fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            data = find(a.window.decorView)?.let { shadowOf(it).lastLoadDataWithBaseURL?.data }
        }
        return data
    }
}
