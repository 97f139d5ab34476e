/*
 * Names the two steps a picker can be in: date or time.
 */
package io.dortanor.app.chat

internal enum class PickerPhase { DATE, TIME }
