package io.dortanor.app.ui.theme

/**
 * Each font option pairs its constant with a human-readable label.
 */
enum class FontFamilyChoice(val label: String) {
    Default("Clean (default)"),
    Serif("Classic serif"),
    Mono("Terminal mono"),
    Cursive("Flowing cursive"),
}
