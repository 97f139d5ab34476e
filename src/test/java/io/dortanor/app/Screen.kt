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
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import kotlinx.coroutines.Dispatchers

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

/**
 * A compose rule whose effects and screen coroutines run on the main thread, as in the app (the test default,
 * [effectsOnMain] false, resumes them, and composes, on the caller's thread). Each test class runs in a JVM of its
 * own, so the app's background failures are left to the app: its start-up work on the IO dispatcher can outlast a
 * short test and then fail on the environment Robolectric resets, which coroutines-test would report as the next
 * test's failure.
 */
@OptIn(ExperimentalTestApi::class)
fun appComposeRule(effectsOnMain: Boolean = true): ComposeTestRule {
    Class.forName("kotlinx.coroutines.test.TestScopeKt")
        .getMethod("setCatchNonTestRelatedExceptions", Boolean::class.java).invoke(null, false)
    return if (effectsOnMain) createEmptyComposeRule(effectContext = Dispatchers.Main) else createEmptyComposeRule()
}
