package com.soldario.thumbnaildownloader

import android.content.Intent
import android.os.Looper
import android.view.animation.RotateAnimation
import android.widget.ImageView
import com.soldario.thumbnaildownloader.view.HomeActivity
import com.soldario.thumbnaildownloader.view.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun splashSpinsLogoThenOpensHome() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage("com.soldario.thumbnaildownloader")
        val info = org.robolectric.RuntimeEnvironment.getApplication().packageManager.queryIntentActivities(launch, 0)
        assertEquals(SplashActivity::class.java.name, info.single().activityInfo.name)
        val controller = Robolectric.buildActivity(SplashActivity::class.java, launch).create()
        val splash = controller.get()
        assertTrue(splash.findViewById<ImageView>(R.id.imgLogo).animation is RotateAnimation)
        controller.start().resume().visible()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(HomeActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }
}
