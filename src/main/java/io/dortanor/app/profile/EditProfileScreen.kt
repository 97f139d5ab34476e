package io.dortanor.app.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import io.dortanor.app.R
import io.dortanor.app.net.CityDTO
import io.dortanor.app.net.CountryDTO
import io.dortanor.app.net.NetworkModule
import io.dortanor.app.net.PrivacyDTO
import io.dortanor.app.net.ProfileDTO
import io.dortanor.app.net.ProfilePatchRequest
import kotlinx.coroutines.delay

/** The edit form's fields, as typed. */
internal data class ProfileForm(
    val displayName: String = "", val username: String = "", val phone: String = "",
    val firstName: String = "", val middleName: String = "", val lastName: String = "",
    val dob: String = "", val bio: String = "", val countryCode: String = "", val city: String = "",
    val region: String = "",
) {
    /** The patch that saves this form over [before]; an emptied date of birth is cleared. */
    fun toPatch(before: ProfileDTO?) = ProfilePatchRequest(
        displayName = displayName.trim(), username = username.trim(), phone = phone.trim(),
        firstName = firstName.trim(), middleName = middleName.trim(), lastName = lastName.trim(),
        dob = dob.trim().ifEmpty { null }, clearDob = dob.isBlank() && before?.dob != null,
        bio = bio.trim(), city = city.trim(), region = region, countryCode = countryCode,
    )

    companion object {
        fun of(p: ProfileDTO) = ProfileForm(
            p.displayName, p.username.orEmpty(), p.phone.orEmpty(), p.firstName.orEmpty(), p.middleName.orEmpty(),
            p.lastName.orEmpty(), p.dob.orEmpty(), p.bio.orEmpty(), p.countryCode.orEmpty(), p.city.orEmpty(),
            p.region.orEmpty(),
        )
    }
}

/** Edit profile: the fields, country and city lookup, and what others may see; Save goes back. */
@Composable
fun EditProfileScreen(onBack: () -> Unit, model: ProfileViewModel = viewModel()) {
    val profile by model.profile.collectAsState()
    val saving by model.saving.collectAsState()
    val error by model.error.collectAsState()
    var form by remember { mutableStateOf<ProfileForm?>(null) }
    var privacy by remember { mutableStateOf(PrivacyDTO()) }
    LaunchedEffect(profile) {
        val p = profile ?: return@LaunchedEffect
        if (form == null) { form = ProfileForm.of(p); privacy = p.privacy ?: PrivacyDTO() }
    }
    var countries by remember { mutableStateOf(emptyList<CountryDTO>()) }
    LaunchedEffect(Unit) { runCatching { NetworkModule.api.listCountries().countries }.onSuccess { countries = it } }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.edit_profile_title), color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            TextButton(onClick = onBack) { Text("✕", fontSize = 18.sp) }
        }
        val f = form ?: return@Column
        // [key] names the field only so that the bio, alone, takes several lines.
        @Composable fun field(label: Int, value: String, key: String, set: (String) -> Unit) =
            OutlinedTextField(value, set, label = { Text(stringResource(label)) },
                singleLine = key != "bio", modifier = Modifier.fillMaxWidth())
        field(R.string.register_username, f.displayName, "displayName") { form = f.copy(displayName = it) }
        field(R.string.edit_profile_username, f.username, "username") { form = f.copy(username = it) }
        field(R.string.edit_profile_phone, f.phone, "phone") { form = f.copy(phone = it) }
        ShowSwitch(R.string.show_on_profile_phone, privacy.showPhone) { privacy = privacy.copy(showPhone = it) }
        field(R.string.edit_profile_first, f.firstName, "firstName") { form = f.copy(firstName = it) }
        field(R.string.edit_profile_middle, f.middleName, "middleName") { form = f.copy(middleName = it) }
        ShowSwitch(R.string.show_on_profile_middle, privacy.showMiddleName) { privacy = privacy.copy(showMiddleName = it) }
        field(R.string.edit_profile_last, f.lastName, "lastName") { form = f.copy(lastName = it) }
        ShowSwitch(R.string.show_on_profile_last, privacy.showLastName) { privacy = privacy.copy(showLastName = it) }
        field(R.string.edit_profile_dob, f.dob, "dob") { form = f.copy(dob = it) }
        ShowSwitch(R.string.show_on_profile_dob, privacy.showDob) { privacy = privacy.copy(showDob = it) }
        ShowSwitch(R.string.show_on_profile_age, privacy.showAge) { privacy = privacy.copy(showAge = it) }
        field(R.string.edit_profile_bio, f.bio, "bio") { form = f.copy(bio = it) }

        // Country: picked from the server's list; changing it drops the city.
        var picking by remember { mutableStateOf(false) }
        Box {
            OutlinedButton(onClick = { picking = true }, modifier = Modifier.fillMaxWidth()) {
                val name = countries.firstOrNull { it.code == f.countryCode }?.name ?: f.countryCode
                Text(stringResource(R.string.edit_profile_country) + if (name.isEmpty()) "" else ": $name")
            }
            DropdownMenu(expanded = picking, onDismissRequest = { picking = false }, modifier = Modifier.heightIn(max = 320.dp)) {
                countries.forEach { c ->
                    DropdownMenuItem(text = { Text(c.name) }, onClick = {
                        picking = false
                        if (c.code != f.countryCode) form = f.copy(countryCode = c.code, city = "", region = "")
                    })
                }
            }
        }
        ShowSwitch(R.string.show_on_profile_country, privacy.showCountry) { privacy = privacy.copy(showCountry = it) }

        // City: typed, with the server's matches for the chosen country to pick from.
        var cityQuery by rememberSaveable { mutableStateOf("") }
        var cities by remember { mutableStateOf(emptyList<CityDTO>()) }
        OutlinedTextField(
            value = if (cityQuery.isEmpty()) f.city else cityQuery,
            onValueChange = { cityQuery = it; form = f.copy(city = it, region = "") },
            label = { Text(stringResource(R.string.edit_profile_city)) }, singleLine = true,
            enabled = f.countryCode.isNotEmpty(), modifier = Modifier.fillMaxWidth(),
        )
        LaunchedEffect(cityQuery, f.countryCode) {
            if (cityQuery.isBlank() || f.countryCode.isEmpty()) { cities = emptyList(); return@LaunchedEffect }
            delay(250)
            cities = runCatching { NetworkModule.api.searchCities(f.countryCode, cityQuery.trim()).cities }.getOrDefault(emptyList())
        }
        cities.forEach { c ->
            Text(
                listOf(c.name, c.admin1).filter { it.isNotBlank() }.joinToString(", "),
                Modifier.fillMaxWidth().clickable {
                    form = f.copy(city = c.name, region = c.admin1)
                    cityQuery = ""
                    cities = emptyList()
                }.padding(8.dp),
            )
        }
        ShowSwitch(R.string.show_on_profile_city, privacy.showCity) { privacy = privacy.copy(showCity = it) }

        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        Button(
            onClick = { model.saveAll(f.toPatch(profile), privacy) { onBack() } },
            enabled = !saving,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.common_save)) }
    }
}

@Composable
private fun ShowSwitch(label: Int, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange)) {
        Text(stringResource(label), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        Switch(checked = checked, onCheckedChange = null)
    }
}
