package io.dortanor.app

import io.dortanor.app.help.ReleaseChecker
import io.dortanor.app.profile.ProfileForm
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class ProfileRulesTest {
    @Test fun editFormRefusesWhatTheProfileCannotHold() {
        val today = LocalDate.of(2026, 1, 10)
        val ok = ProfileForm(displayName = "Ann", username = "ann_1", phone = "+420 777 123 456", dob = "1990-05-17")
        assertEquals(emptySet<String>(), ok.invalid(today))
        assertEquals(emptySet<String>(), ProfileForm(displayName = "Ann").invalid(today))
        assertEquals(setOf("displayName"), ok.copy(displayName = "  ").invalid(today))
        assertEquals(setOf("username"), ok.copy(username = "an").invalid(today))
        assertEquals(setOf("username"), ok.copy(username = "ann smith").invalid(today))
        assertEquals(setOf("phone"), ok.copy(phone = "12345").invalid(today))
        assertEquals(setOf("phone"), ok.copy(phone = "call me").invalid(today))
        assertEquals(setOf("dob"), ok.copy(dob = "17.05.1990").invalid(today))
        assertEquals(setOf("dob"), ok.copy(dob = "2026-01-11").invalid(today))
    }

    @Test fun emptiedBirthDateIsClearedOnlyWhenOneWasSet() {
        val before = io.dortanor.app.net.ProfileDTO(userId = "u", displayName = "Ann", dob = "1990-05-17")
        val form = ProfileForm.of(before).copy(dob = "")
        assertEquals(true, form.toPatch(before).clearDob)
        assertEquals(null, form.toPatch(before).dob)
        assertEquals(false, form.toPatch(before.copy(dob = null)).clearDob)
    }

    @Test fun releaseIsNewerOnlyWhenItsFirstDifferingPartIsHigher() {
        val cases = mapOf(
            ("2.11.0" to "2.10.1") to true, ("2.10.1" to "2.10.1") to false, ("2.9.9" to "2.10.1") to false,
            ("3" to "2.10.1") to true, ("2.10" to "2.10.0") to false, ("2.10.1.1" to "2.10.1") to true,
            ("banana" to "2.10.1") to false,
        )
        cases.forEach { (v, newer) -> assertEquals("${v.first} vs ${v.second}", newer, ReleaseChecker.isNewer(v.first, v.second)) }
    }
}
