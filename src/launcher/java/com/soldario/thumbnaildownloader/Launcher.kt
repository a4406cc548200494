package com.soldario.thumbnaildownloader

import android.app.Activity
import android.content.Intent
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
import java.time.Duration
import kotlin.system.exitProcess

/**
 * Starts the app on its host, Robolectric, as a launcher would: the manifest's launcher activity
 * with the launcher intent, then, after its 1.5 s, the screen it started; prints that screen and its
 * visible texts. Not one of the tests: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(RuntimeEnvironment.getApplication().packageName)
        // Takes the first activity matching the launcher intent. It throws if the manifest
        // declares none.
        val info = RuntimeEnvironment.getApplication().packageManager.queryIntentActivities(launch, 0)[0]
        val first = Robolectric.buildActivity(activity(info.activityInfo.name), launch).setup().get()
        // Runs the main-looper work posted within 1.5 s, so a start delayed by up to that long has
        // happened before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        // When nothing was started, the launch intent stands in, and the identity check below then
        // keeps the first screen.
        val next = shadowOf(first).nextStartedActivity ?: launch
        val screen = if (next === launch) first
            else Robolectric.buildActivity(activity(next.component!!.className), next).setup().get()
        println("Screen: " + screen.javaClass.simpleName)
        texts(screen.window.decorView)
    }

    @Suppress("UNCHECKED_CAST")
    private fun activity(name: String) = Class.forName(name) as Class<out Activity>

    private fun texts(view: View) {
        // A hidden view hides its whole subtree, so none of its texts are printed.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Launcher::class.java)
            result.failures.forEach { println(it.trace) }
            // Exits with 0 only when the test passed. Failure traces are printed first.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
