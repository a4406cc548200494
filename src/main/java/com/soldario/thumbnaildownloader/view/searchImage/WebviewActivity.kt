/*
 * Shows a web page in a WebView, starting at Constants.OPEN_URL, and keeps the address of each
 * link the user follows in url and in the address text view. The WebViewClient records the new URL
 * and resets the progress bar to zero. MyWebChromeClient passes each load progress value to
 * setValue, which hides the bar at 100. Pull-to-refresh reloads url, and both the back icon and
 * system back step back through WebView history before leaving. The get-images button sends url to
 * SearchImageActivity; onCreate sets the layout first because every init method looks views up by
 * id.
 */
package com.soldario.thumbnaildownloader.view.searchImage

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.soldario.thumbnaildownloader.R
import com.soldario.thumbnaildownloader.utility.Constants

import unnamed.BaseActivity

class WebviewActivity : BaseActivity(), View.OnClickListener {

    /**
     * Last URL captured from a followed link. The first loadUrl does not pass through
     * shouldOverrideUrlLoading, so this stays empty until the user follows a link.
     */
    var url = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        // Shows the start address at once, although url itself is not set to it.
        setUrlIntoTextView(Constants.OPEN_URL)
        initWebview()
        initOnClick()
        initPullToRefresh()
    }

    private fun initPullToRefresh() {
        try {
            val pullToRefresh = findViewById<SwipeRefreshLayout>(R.id.pullToRefresh)
            pullToRefresh!!.setOnRefreshListener {
                // An empty url means nothing has been captured yet, so the gesture just ends
                // without loading anything.
                if (url != "") {
                    findViewById<ProgressBar>(R.id.progressBar)!!.visibility = View.VISIBLE
                    findViewById<ProgressBar>(R.id.progressBar)!!.progress = 0
                    val webView = this.findViewById<WebView>(R.id.webView)!!
                    webView.loadUrl(url)
                }
                // Ends the swipe spinner right away; the progress bar shows the reload instead.
                pullToRefresh.isRefreshing = false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initOnClick() {
        findViewById<ImageView>(R.id.imgBack).setOnClickListener(this)
        findViewById<TextView>(R.id.txtGetImages).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.imgBack -> setBackClick()
            R.id.txtGetImages -> getImages()
        }
    }

    private fun getImages() {
        try {
            val intent = Intent(this, SearchImageActivity::class.java)
            intent.putExtra(SearchImageActivity.URL, url)
            intent.putExtra(SearchImageActivity.IS_FROM_WEBVIEW, true)
            startActivity(intent)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebview() {
        val webview = this.findViewById<WebView>(R.id.webView)!!
        webview.getSettings().setLoadsImagesAutomatically(true)
        webview.getSettings().setJavaScriptEnabled(true)
        webview.getSettings().setSupportMultipleWindows(true)
        webview.getSettings().setAllowFileAccess(false)
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true)
        webview.getSettings().setUseWideViewPort(true)
        webview.getSettings().setLoadWithOverviewMode(true)
        webview.getSettings().setAppCachePath(this.getCacheDir().getAbsolutePath())
        webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK)
        webview.getSettings().setDomStorageEnabled(true)
        webview.getSettings().setAllowFileAccessFromFileURLs(false)
        webview.getSettings().setAllowUniversalAccessFromFileURLs(false)
        webview.getSettings().setPluginState(WebSettings.PluginState.ON)
        webview.setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // The URL, address text and progress bar are updated only when the device reports
                // API level 21 or higher.
                if (Build.VERSION.SDK_INT >= 21) {
                    url = request!!.url.toString()
                    setUrlIntoTextView(url)
                    findViewById<ProgressBar>(R.id.progressBar)!!.visibility = View.VISIBLE
                    findViewById<ProgressBar>(R.id.progressBar)!!.progress = 0
                }

                // The default result lets this WebView load the link itself rather than handing it
                // to another app.
                return super.shouldOverrideUrlLoading(view, request)
            }

            // Hands the page's HTML to a "HTMLOUT" JavaScript interface once loading finishes
            override fun onPageFinished(view: WebView?, url: String?) {
                // innerHTML leaves out the html element's own tag, so the script wraps the result
                // in html tags again.
                view!!.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');")
            }
        })
        webview.setWebChromeClient(MyWebChromeClient(this));
        // The name must match window.HTMLOUT in the script run by onPageFinished, and it is
        // registered before the first page loads.
        webview.addJavascriptInterface(MyJavaScriptInterface(this), "HTMLOUT")
        webview.loadUrl(Constants.OPEN_URL)
    }

    class MyJavaScriptInterface(private val ctx: Context) {
        @JavascriptInterface
        fun processHTML(html: String) {
            Log.i("FAFAFAFAFFAF", html)
        }

    }

    /**
     * Progress runs from 0 to 100, and the bar is hidden only at exactly 100. Navigation or
     * refresh makes it visible again.
     */
    fun setValue(progress: Int) {
        findViewById<ProgressBar>(R.id.progressBar)!!.progress = progress
        if (progress == 100) {
            findViewById<ProgressBar>(R.id.progressBar)!!.visibility = View.GONE
        }
    }

    private fun setUrlIntoTextView(url: String) {
        this.findViewById<TextView>(R.id.txtUrl)!!.text = url
    }

    private fun setBackClick() {
        val webView = findViewById<WebView>(R.id.webView)!!
        try {
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                // Calls super rather than onBackPressed, because the override calls back into this
                // method.
                super.onBackPressed()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // If the history check throws, the screen still closes.
            super.onBackPressed()
        }
    }

    override fun onBackPressed() {
        setBackClick()
    }


    /**
     * Keeps the activity so that each progress update reaches setValue.
     */
    protected class MyWebChromeClient(var webviewActivity: WebviewActivity) : WebChromeClient() {

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            webviewActivity.setValue(newProgress)
            super.onProgressChanged(view, newProgress)
        }
    }
}
