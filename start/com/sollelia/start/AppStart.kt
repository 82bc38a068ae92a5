/*
 * Starts the app as Android would, under Robolectric, and records its first screen. main runs
 * AppHost through JUnitCore, and start() builds the manifest's launcher activity, idles the main
 * looper, draws the window's decor view into target/screens/start.png and prints every visible
 * non-blank text. The process exits with 0 only when the run had no failures.
 */
package com.sollelia.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start under Robolectric, its host here: the Application is created from the
 * manifest and the LAUNCHER activity is launched, as Android does. Not a test: JUnit is only
 * the way Robolectric is entered.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    /**
     * GraphicsMode NATIVE on the class makes the view drawing below produce real pixels.
     */
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Throws if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, Intent(launch)).setup().get()
        // Idling runs the work that setup posted, so the screen is complete before it is drawn.
        shadowOf(Looper.getMainLooper()).idle()

        val root = activity.window.decorView
        // createBitmap throws if the decor view has zero width or height, that is, if it was never
        // laid out.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and any missing parent directories are
        // created.
        val png = File("target/screens/start.png").apply { parentFile.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        println("Screen: ${activity.javaClass.simpleName} (${png.path})")
        printTexts(root)
    }

    private fun printTexts(view: View) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree
        // prints nothing.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}

fun main() {
    val result = JUnitCore().run(AppHost::class.java)
    // Each failure's stack trace is printed before the process exits.
    result.failures.forEach { println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}
