package io.dortanor.app.auth

/** One key-generation step as shown on the key-generation screen. */
data class Step(
    val title: String,
    val explanation: String,
)
