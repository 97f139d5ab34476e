package io.dortanor.app.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** One emoji cell in the quick-react bar. */
internal class QuickReactRowContent(
    private val text: String,
) {
    /**
     * As a RowScope extension, it is callable only within a Row.
     */
    @Composable
    operator fun RowScope.invoke() { Text(text) }
}
