/*
 * Covers the link search screen, its paste and share entry points, and the recent-searches list,
 * all under Robolectric. Pages serves /found, whose og:image points at thumb.png, and /none, which
 * has none. The PrefHelper built here reads the history the screens store. Saved files are found
 * by taking the path out of the latest toast, and waitUntil covers loads that finish later. Each
 * test closes Pages and tears down Glide.
 */
package com.soldario.thumbnaildownloader

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.soldario.thumbnaildownloader.adapter.RecentListAdapter
import com.soldario.thumbnaildownloader.model.ImageModel
import com.soldario.thumbnaildownloader.utility.Constants
import com.soldario.thumbnaildownloader.utility.PrefHelper
import com.soldario.thumbnaildownloader.view.RecentSearchActivity
import com.soldario.thumbnaildownloader.view.SearchActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val pages = Pages(mapOf(
        "/found" to "<html><head><meta property=\"og:image\" content=\"{base}/thumb.png\"></head></html>",
        "/none" to "<html><head><title>No image</title></head></html>"))
    private val image = pages.url("/thumb.png")
    private val prefs = PrefHelper().apply { init(RuntimeEnvironment.getApplication()) }

    @After
    fun tearDown() {
        pages.close()
        Glide.tearDown()
    }

    /**
     * afterAsyncTask wraps the tap, and pageWithoutOgImage checks the outcome right after this
     * returns, with no wait.
     */
    private fun search(url: String) = Robolectric.buildActivity(SearchActivity::class.java).setup().get().apply {
        findViewById<EditText>(R.id.edtSearch).setText(url)
        afterAsyncTask { tap(R.id.btnSearch) }
    }

    private fun SearchActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * The search and recent screens toast "Image Saved.\n" followed by the saved path.
     */
    private fun savedFile() = File(ShadowToast.getTextOfLatestToast().toString().removePrefix("Image Saved.\n"))

    @Test
    fun linkSearchShowsTheOgImageRemembersItAndSaves() {
        val page = pages.url("/found")
        val search = search(page)
        waitUntil { search.bitmap != null }
        assertTrue(search.findViewById<ImageView>(R.id.imgImage).loaded())
        assertTrue(search.shown(R.id.lnrItem))
        assertFalse(search.shown(R.id.animationView))
        // One entry is stored, pairing the searched page with the og:image URL found in it.
        assertEquals(arrayListOf(ImageModel(page, image)), prefs.getList())
        grantStorage()
        search.tap(R.id.lnrDownload)
        val saved = savedFile()
        assertEquals(File(Environment.getExternalStorageDirectory(), "ThumbnailDownloader"), saved.parentFile)
        assertTrue(saved.length() > 0)
        search.tap(R.id.lnrDelete)
        // Delete clears the box and hides the result row.
        assertEquals("", search.findViewById<EditText>(R.id.edtSearch).text.toString())
        assertFalse(search.shown(R.id.lnrItem))
    }

    @Test
    fun pageWithoutOgImageBlankBoxAndOfflineFindNothing() {
        val search = search(pages.url("/none"))
        assertTrue(search.shown(R.id.animationView))
        assertFalse(search.shown(R.id.lnrItem))
        // A page without og:image is not remembered.
        assertTrue(prefs.getList().isEmpty())
        search.findViewById<EditText>(R.id.edtSearch).setText("  ")
        search.tap(R.id.btnSearch)
        // Whitespace-only input counts as empty and toasts PLS_ENTER_URL.
        assertEquals(Constants.PLS_ENTER_URL, ShadowToast.getTextOfLatestToast())
        val connectivity = search.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        search.findViewById<EditText>(R.id.edtSearch).setText(pages.url("/none"))
        // With no active network, the imgSearch button toasts no_internet_connection.
        search.tap(R.id.imgSearch)
        assertEquals(search.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pasteAndShareInPutTheFirstLinkInTheBox() {
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val box = search.findViewById<EditText>(R.id.edtSearch)
        val clipboard = search.getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("", "look at https://a.test/one and https://b.test/two"))
        search.tap(R.id.btnPaste)
        // Paste keeps only the first link of the clip; a clip with no link toasts Invalid. and
        // leaves the box as it was.
        assertEquals("https://a.test/one", box.text.toString())
        clipboard.setPrimaryClip(ClipData.newPlainText("", "no link here"))
        search.tap(R.id.btnPaste)
        assertEquals("Invalid.", ShadowToast.getTextOfLatestToast())
        assertEquals("https://a.test/one", box.text.toString())

        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "see www.c.test/x.")
            .setPackage(search.packageName)
        // SearchActivity is the one activity in the package that accepts a shared text/plain send.
        val target = search.packageManager.queryIntentActivities(send, 0).single().activityInfo.name
        assertEquals(SearchActivity::class.java.name, target)
        val shared = Robolectric.buildActivity(SearchActivity::class.java, send).setup().get()
        assertEquals("www.c.test/x", shared.findViewById<EditText>(R.id.edtSearch).text.toString())
        assertTrue(prefs.getList().isEmpty())
    }

    @Test
    fun recentListShowsNewestFirstSavesDeletesAndOpensSearch() {
        prefs.addToList(ImageModel("first", pages.url("/1.png")))
        prefs.addToList(ImageModel("second", pages.url("/2.png")))
        grantStorage()
        val recent = Robolectric.buildActivity(RecentSearchActivity::class.java).setup().get()
        val rows = recent.findViewById<RecyclerView>(R.id.rclRecentSearch)
        // Row 1 holds "second" (deleting it leaves "first") yet sits higher on screen than row 0,
        // which is how newest-first is shown.
        val newest = rows.loadedRow(1)
        assertTrue(newest.top < rows.loadedRow(0).top)
        // performClick returns true only when a click listener is attached.
        assertTrue(newest.findViewById<View>(R.id.lnrDownload).performClick())
        assertTrue(savedFile().length() > 0)
        newest.findViewById<View>(R.id.lnrDelete).performClick()
        assertEquals("Deleted successfully!", ShadowToast.getTextOfLatestToast())
        assertEquals(arrayListOf(ImageModel("first", pages.url("/1.png"))), prefs.getList())
        assertEquals(1, rows.adapter!!.itemCount)
        // With one entry left the empty state stays hidden; after the last delete it shows and the
        // heading goes.
        assertFalse(recent.findViewById<LinearLayout>(R.id.lnrEmpty).visibility == View.VISIBLE)
        rows.loadedRow(0).findViewById<View>(R.id.lnrDelete).performClick()
        assertTrue(prefs.getList().isEmpty())
        assertEquals(View.VISIBLE, recent.findViewById<LinearLayout>(R.id.lnrEmpty).visibility)
        assertEquals(View.GONE, recent.findViewById<TextView>(R.id.txtRecentSearch).visibility)
        assertEquals(SearchActivity::class.java.name, recent.tap(R.id.txtNewSearch)!!.component!!.className)
    }

    @Test
    fun recentRowWithoutItsImageOnlyDeletesAndARebindDropsTheEarlierLoad() {
        prefs.addToList(ImageModel("gone", pages.url("/gone")))
        grantStorage()
        val recent = Robolectric.buildActivity(RecentSearchActivity::class.java).setup().get()
        val rows = recent.findViewById<RecyclerView>(R.id.rclRecentSearch)
        // The row's image never loads, so edit only toasts, while delete still removes the entry.
        rows.rowAt(0).findViewById<View>(R.id.lnrEdit).performClick()
        assertEquals("Image not loaded.", ShadowToast.getTextOfLatestToast())
        rows.rowAt(0).findViewById<View>(R.id.lnrDelete).performClick()
        assertTrue(prefs.getList().isEmpty())
        // Entries with blank page names feed the shared rebind check.
        RecentListAdapter(recent, arrayListOf(ImageModel("", pages.url("/old.png")), ImageModel("", pages.url("/new.png"))))
            .rebindDropsTheEarlierLoad(rows)
    }

    @Test
    fun backLeavesRecentScreenWhenTheAdFlowEndsOrOnASecondPress() {
        val recent = Robolectric.buildActivity(RecentSearchActivity::class.java).setup().get()
        // Online, back doesn't finish at once; the finish arrives only when the main looper runs
        // what back posted.
        recent.onBackPressed()
        assertFalse(recent.isFinishing)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(recent.isFinishing)

        val offline = Robolectric.buildActivity(RecentSearchActivity::class.java).setup().get()
        shadowOf(offline.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        offline.onBackPressed()
        // Offline, presses two seconds apart don't finish the screen, but a third press right
        // after the second does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        offline.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(offline.isFinishing)
        offline.onBackPressed()
        assertTrue(offline.isFinishing)
    }
}
