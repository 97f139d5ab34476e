/*
 * The three paint kinds a picker offers, each with a display label.
 */
package io.dortanor.app.ui.theme.custom.pickers

enum class PaintMode(val label: String) { Solid("Solid"), Linear("Linear"), Radial("Radial") }
