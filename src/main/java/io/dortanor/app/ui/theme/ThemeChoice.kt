package io.dortanor.app.ui.theme

/** Skins the user can pick. */
enum class ThemeChoice { System, Light, Dark, MoscowNights, KyotoWisteria, Custom }
