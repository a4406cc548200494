/*
 * Checks the image search screen, fed either a page URL from the webview or typed text, and the
 * webview screen that supplies such URLs. Pages serves HTML whose img tags carry their sources in
 * data-src, data-srcset or srcset, with or without sizes, and the screen's list is compared
 * against pages.url values. Rows are read from the RecyclerView and their buttons clicked
 * directly. The name of the Lottie animation's first layer tells which state the screen shows.
 * Proxy properties set by one test are cleared after each test, along with Pages and Glide.
 */
package com.soldario.thumbnaildownloader

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.soldario.thumbnaildownloader.adapter.SearchImageAdapter
import com.soldario.thumbnaildownloader.editor.EditImageActivity
import com.soldario.thumbnaildownloader.model.ImageModel
import com.soldario.thumbnaildownloader.utility.Constants
import com.soldario.thumbnaildownloader.utility.PrefHelper
import com.soldario.thumbnaildownloader.view.searchImage.SearchImageActivity
import com.soldario.thumbnaildownloader.view.searchImage.WebviewActivity
import com.yalantis.ucrop.UCropActivity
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

@RunWith(RobolectricTestRunner::class)
class ImageSearchWebviewTest {
    /**
     * Of the five images on /images only a, b and c make the list: small.png is 100 wide but just
     * 50 high, and sizeless.png has no size, so a side of exactly 50 is not enough.
     */
    private val pages = Pages(mapOf(
        "/images" to """<img data-src="{base}/a.png" height="100" width="100">
            <img data-srcset="{base}/b.png 2x" height="60" width="80">
            <img srcset="{base}/c.png" height="200" width="200">
            <img data-src="{base}/small.png" height="50" width="100"><img data-src="{base}/sizeless.png">""",
        "/gone" to """<img data-src="{base}/gone" height="100" width="100">""",
        "/small" to """<img data-src="{base}/small.png" height="40" width="40">"""))
    /**
     * Reads the same history the screens write, so saves can be checked from outside.
     */
    private val prefs = PrefHelper().apply { init(RuntimeEnvironment.getApplication()) }

    @After
    fun tearDown() {
        pages.close()
        Glide.tearDown()
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
    }

    private fun fromWebview(path: String) = Robolectric.buildActivity(SearchImageActivity::class.java,
        Intent().putExtra(SearchImageActivity.URL, pages.url(path)).putExtra(SearchImageActivity.IS_FROM_WEBVIEW, true))
        .setup().get()

    /**
     * Null while the animation is hidden; otherwise the first line of its first layer's
     * description, compared with names such as not_found.
     */
    private fun SearchImageActivity.animation() =
        findViewById<LottieAnimationView>(R.id.animationView).run { if (visibility == View.VISIBLE) composition?.layers?.get(0)?.toString()?.lines()?.first() else null }

    private val SearchImageActivity.rows get() = findViewById<RecyclerView>(R.id.rcySearch)

    @Test
    fun pageImagesOverFiftyBecomeRowsWithTheirActions() {
        val search = fromWebview("/images")
        // Coming from the webview, the search card and the website button are hidden.
        assertEquals(View.GONE, search.findViewById<View>(R.id.crdSearch).visibility)
        assertEquals(View.GONE, search.findViewById<View>(R.id.imgWebsiteOpen).visibility)
        waitUntil { search.list.isNotEmpty() }
        assertEquals(listOf("a.png", "b.png", "c.png").map { pages.url("/$it") }, search.list)
        assertEquals(null, search.animation())
        grantStorage()
        search.rows.loadedRow(0).findViewById<View>(R.id.lnrDownload).performClick()
        val saved = File(ShadowToast.getTextOfLatestToast().toString().removePrefix("Image Saved.\n"))
        assertTrue(saved.length() > 0)
        // A download records the image with the same URL as both page and image.
        assertEquals(arrayListOf(ImageModel(pages.url("/a.png"), pages.url("/a.png"))), prefs.getList())
        search.rows.loadedRow(0).findViewById<View>(R.id.lnrEdit).performClick()
        assertEquals(EditImageActivity::class.java.name, shadowOf(search).nextStartedActivity.component!!.className)
        search.rows.loadedRow(2).findViewById<View>(R.id.lnrCrop).performClick()
        assertEquals(UCropActivity::class.java.name, shadowOf(search).nextStartedActivity.component!!.className)
        // Deleting row 1 drops b.png and keeps a and c in order.
        search.rows.loadedRow(1).findViewById<View>(R.id.lnrDelete).performClick()
        assertEquals(listOf("a.png", "c.png").map { pages.url("/$it") }, search.list)
        search.tap(R.id.imgClear)
        assertTrue(search.list.isEmpty())
    }

    @Test
    fun rowWithoutItsImageOnlyDeletesAndARebindDropsTheEarlierLoad() {
        val search = fromWebview("/gone")
        waitUntil { search.list.isNotEmpty() }
        grantStorage()
        // /gone never yields an image, so edit, crop and download each toast instead of acting,
        // giving three toasts.
        for (id in listOf(R.id.lnrEdit, R.id.lnrCrop, R.id.lnrDownload)) search.rows.rowAt(0).findViewById<View>(id).performClick()
        assertEquals(3, ShadowToast.shownToastCount())
        assertEquals("Image not loaded.", ShadowToast.getTextOfLatestToast())
        search.rows.rowAt(0).findViewById<View>(R.id.lnrDelete).performClick()
        assertTrue(search.list.isEmpty())
        // A fresh adapter over two URLs is handed to the shared rebindDropsTheEarlierLoad check
        // together with this screen's list.
        SearchImageAdapter(search, arrayListOf(pages.url("/old.png"), pages.url("/new.png"))).rebindDropsTheEarlierLoad(search.rows)
    }

    @Test
    fun pageWithoutBigImagesIsNotFound() {
        val search = fromWebview("/small")
        // The only image is 40 by 40, under the size cut, so the search ends on the not_found
        // animation with an empty list.
        waitUntil { search.animation() == "not_found" }
        assertTrue(search.list.isEmpty())
    }

    @Test
    fun queryBuildsTheImageSearchUrlBlankAsksForTextAndWebsiteOpens() {
        // The image-search host is reached only through a loopback "proxy" that refuses to tunnel.
        System.setProperty("https.proxyHost", "127.0.0.1")
        // The proxy port is the one in Pages' own URL.
        System.setProperty("https.proxyPort", Uri.parse(pages.url("/")).port.toString())
        val search = Robolectric.buildActivity(SearchImageActivity::class.java).setup().get()
        assertEquals(WebviewActivity::class.java.name, search.tap(R.id.imgWebsiteOpen)!!.component!!.className)
        search.findViewById<EditText>(R.id.edtSearch).setText(" ")
        search.tap(R.id.btnSearch)
        assertEquals(search.getString(R.string.plsEnterText), ShadowToast.getTextOfLatestToast())
        // A blank query only toasts and leaves url empty, so no search URL is built.
        assertEquals("", search.url)
        search.findViewById<EditText>(R.id.edtSearch).setText("red car&co")
        search.findViewById<View>(R.id.btnSearch).performClick()
        // The query is form-encoded into q after tbm=isch: "red car&co" becomes red+car%26co, with
        // the space as + and & as %26.
        assertEquals("https://www.google.com/search?tbm=isch&q=red+car%26co", search.url)
        // isClick stays false while the fetch runs and turns true once it ends, even when it
        // fails.
        assertFalse(search.isClick)
        // The loopback proxy refuses the tunnel; the failed fetch ends the search as not found.
        waitUntil { search.animation() == "not_found" }
        assertTrue(search.isClick)
    }

    @Test
    fun webviewFollowsNavigationRefreshesWalksBackAndGetsImages() {
        val controller = Robolectric.buildActivity(WebviewActivity::class.java).setup()
        val web = controller.get()
        val view = web.findViewById<WebView>(R.id.webView)
        val bar = web.findViewById<ProgressBar>(R.id.progressBar)
        assertEquals(Constants.OPEN_URL, shadowOf(view).lastLoadedUrl)
        assertEquals(Constants.OPEN_URL, web.findViewById<TextView>(R.id.txtUrl).text.toString())
        val js = shadowOf(view).getJavascriptInterface("HTMLOUT")
        // processHTML must carry @JavascriptInterface, since a WebView exposes only annotated
        // methods to page scripts on current Android versions.
        assertTrue(js.javaClass.getMethod("processHTML", String::class.java).isAnnotationPresent(JavascriptInterface::class.java))
        shadowOf(view).webViewClient.onPageFinished(view, Constants.OPEN_URL)
        // When a page finishes, a javascript: URL is loaded that calls HTMLOUT.processHTML.
        assertTrue(shadowOf(view).lastLoadedUrl.startsWith("javascript:window.HTMLOUT.processHTML("))

        val next = pages.url("/images")
        shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(next)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // Following a link updates both the url field and the address text, and shows the progress
        // bar until progress reaches 100.
        assertEquals(next, web.url)
        assertEquals(next, web.findViewById<TextView>(R.id.txtUrl).text.toString())
        assertEquals(View.VISIBLE, bar.visibility)
        shadowOf(view).webChromeClient.onProgressChanged(view, 100)
        assertEquals(View.GONE, bar.visibility)

        // SwipeRefreshLayout has no public getter for its listener, so reflection reads the
        // private mListener field.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (refresh.get(web.findViewById(R.id.pullToRefresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Refresh reloads the current URL, not the start page, and shows the bar again.
        assertEquals(next, shadowOf(view).lastLoadedUrl)
        assertEquals(View.VISIBLE, bar.visibility)

        val images = web.tap(R.id.txtGetImages)!!
        assertEquals(SearchImageActivity::class.java.name, images.component!!.className)
        assertEquals(next, images.getStringExtra(SearchImageActivity.URL))
        // Get images passes the current URL with IS_FROM_WEBVIEW set, the same intent that
        // fromWebview builds.
        assertTrue(images.getBooleanExtra(SearchImageActivity.IS_FROM_WEBVIEW, false))

        shadowOf(view).setCanGoBack(true)
        web.tap(R.id.imgBack)
        web.onBackPressed()
        // While the WebView can go back, both the back icon and system back call goBack instead of
        // closing, hence two calls.
        assertEquals(2, shadowOf(view).goBackInvocations)
        assertFalse(web.isFinishing)
        shadowOf(view).setCanGoBack(false)
        web.onBackPressed()
        // Once there is no history left, back finishes the screen.
        assertTrue(web.isFinishing)
    }
}
