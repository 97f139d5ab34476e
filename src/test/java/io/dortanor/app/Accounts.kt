package io.dortanor.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import io.dortanor.app.auth.AuthRepository
import io.dortanor.app.storage.SessionStore
import java.util.UUID
import kotlinx.coroutines.runBlocking

/** A person with an account on the backend replacement. */
data class Account(val email: String, val password: String, val name: String)

/** Registers a fresh account through the app's own repository (which calls the stub backend). */
fun newAccount(name: String = "Alice", password: String = "correct horse 1"): Account {
    val acc = Account("${name.lowercase()}-${UUID.randomUUID().toString().take(8)}@mail.test", password, name)
    val ctx: Context = ApplicationProvider.getApplicationContext()
    runBlocking { AuthRepository.get(ctx).register(acc.email, acc.name, acc.password, null, null, false) }
    return acc
}

/** Logs [acc] in on this (test) device through AuthRepository.login, which stores the session. */
fun signIn(acc: Account) {
    val ctx: Context = ApplicationProvider.getApplicationContext()
    runBlocking { AuthRepository.get(ctx).login(acc.email, acc.password, null) }
}

fun signOutLocally() = SessionStore.get(ApplicationProvider.getApplicationContext()).clear()
