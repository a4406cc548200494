/*
 * Robolectric tests that drive the app's start-up screens through real clicks. A splash launch is
 * checked for the logo rotation and a delayed hop to home. Each home and exit-page card is checked
 * for the intent it fires. A last test checks the click counter kept in preferences. Each tap
 * clicks a view, idles the main looper and pops the next started intent, so every assertion reads
 * exactly the intent that tap produced.
 */
package com.soldario.thumbnaildownloader

import android.content.Intent
import android.os.Looper
import android.view.animation.RotateAnimation
import android.widget.ImageView
import com.soldario.thumbnaildownloader.utility.Constants
import com.soldario.thumbnaildownloader.utility.PrefHelper
import com.soldario.thumbnaildownloader.view.ExitPageActivity
import com.soldario.thumbnaildownloader.view.HomeActivity
import com.soldario.thumbnaildownloader.view.RecentSearchActivity
import com.soldario.thumbnaildownloader.view.SearchActivity
import com.soldario.thumbnaildownloader.view.SplashActivity
import com.soldario.thumbnaildownloader.view.searchImage.SearchImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Gives the target class of an explicit intent; a null intent, or one with no component, fails
     * the test with a NullPointerException.
     */
    private fun Intent?.opens() = this!!.component!!.className

    /**
     * Joins action and data as one string, e.g. "android.intent.action.VIEW " plus the link; a
     * missing data string becomes the text "null".
     */
    private fun Intent?.views() = this!!.action + " " + dataString

    @Test
    fun splashSpinsLogoThenOpensHome() {
        // Limited to this app's package, so single() below fails unless exactly one launcher
        // activity is declared.
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(RuntimeEnvironment.getApplication().packageName)
        val info = RuntimeEnvironment.getApplication().packageManager.queryIntentActivities(launch, 0)
        assertEquals(SplashActivity::class.java.name, info.single().activityInfo.name)
        val controller = Robolectric.buildActivity(SplashActivity::class.java, launch).create()
        val splash = controller.get()
        // Checked right after create, so the rotation must be set up before the activity starts.
        assertTrue(splash.findViewById<ImageView>(R.id.imgLogo).animation is RotateAnimation)
        controller.start().resume().visible()
        // Moves the paused main-looper clock 1.5 s ahead, running any delayed post due by then, so
        // the home start must be scheduled within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(HomeActivity::class.java.name, shadowOf(splash).nextStartedActivity.opens())
        assertTrue(splash.isFinishing)
    }

    @Test
    fun homeCardsOpenTheirScreensAndBackOpensExitPage() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertEquals(SearchActivity::class.java.name, home.tap(R.id.crdPasteLinkAndDownload).opens())
        assertEquals(RecentSearchActivity::class.java.name, home.tap(R.id.crdRecentSearch).opens())
        assertEquals(SearchImageActivity::class.java.name, home.tap(R.id.crdWebview).opens())
        // Share opens a chooser, and the real share intent sits inside it as EXTRA_INTENT.
        val chooser = home.tap(R.id.crdShare)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", share.type)
        assertEquals(Constants.SHARE_APP_MESSAGE + "\n" + Constants.SHARE_APP, share.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(Intent.ACTION_VIEW + " " + Constants.SHARE_APP, home.tap(R.id.crdRateUs).views())
        assertEquals(Intent.ACTION_VIEW + " " + Constants.MORE_APPS_URL, home.tap(R.id.crdMoreApps).views())
        assertEquals(Intent.ACTION_VIEW + " " + Constants.PRIVACY_POLICY, home.tap(R.id.crdPrivacy).views())
        home.onBackPressed()
        assertEquals(ExitPageActivity::class.java.name, shadowOf(home).nextStartedActivity.opens())
        assertTrue(home.isFinishing)
    }

    @Test
    fun exitPageRatesListsAppsGoesBackAndExits() {
        val exit = Robolectric.buildActivity(ExitPageActivity::class.java).setup().get()
        assertEquals(Intent.ACTION_VIEW + " " + Constants.SHARE_APP, exit.tap(R.id.crdRateUs).views())
        assertEquals(Intent.ACTION_VIEW + " " + Constants.MORE_APPS_URL, exit.tap(R.id.crdMoreApps).views())
        assertEquals(HomeActivity::class.java.name, exit.tap(R.id.crdBack).opens())
        assertTrue(exit.isFinishing)
        // A fresh page is built because the first one is already finishing after its back tap.
        val exit2 = Robolectric.buildActivity(ExitPageActivity::class.java).setup().get()
        exit2.tap(R.id.crdExit)
        assertTrue(exit2.isFinishing)
    }

    @Test
    fun sixthCountedTapResetsTheClickCount() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Reads the same stored counter the activity writes, using home as the context.
        val prefs = PrefHelper().apply { init(home) }
        repeat(5) { home.tap(R.id.crdRateUs) }
        // After five taps the count is expected to equal ADS_SHOW_POSITION, and the next tap
        // should wrap it to 0.
        assertEquals(Constants.ADS_SHOW_POSITION, prefs.getClickCount())
        home.tap(R.id.crdRateUs)
        assertEquals(0, prefs.getClickCount())
    }
}
