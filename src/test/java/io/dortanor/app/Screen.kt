package io.dortanor.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File

/** The texts a person sees on the activity's Compose screen, in drawing order. */
fun visibleText(activity: Activity): List<String> {
    val out = mutableListOf<String>()
    fun walk(n: SemanticsNode) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        n.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) out += it.text }
        n.children.forEach(::walk)
    }
    fun find(v: View) {
        if (v is ViewRootForTest) walk(v.semanticsOwner.unmergedRootSemanticsNode)
        else if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))
    }
    find(activity.window.decorView)
    return out
}

/** Draws the window into target/screenshots/<name>.png (needs @GraphicsMode(NATIVE)). */
fun screenshot(activity: Activity, name: String): Bitmap {
    val root = activity.window.decorView.rootView
    val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bmp))
    val out = File("target/screenshots/$name.png").apply { parentFile?.mkdirs() }
    out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return bmp
}
