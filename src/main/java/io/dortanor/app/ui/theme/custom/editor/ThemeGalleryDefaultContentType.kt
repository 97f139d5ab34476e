/*
 * Gives every item a null content type, whatever the item is.
 */
package io.dortanor.app.ui.theme.custom.editor

object ThemeGalleryDefaultContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
