/*
 * Shows the main menu screen. Seven cards route to link search, recent searches, a share chooser,
 * rating, the privacy page in a browser, more apps and the image web search. Every card click
 * first bumps the click counter kept by prefHelper, then dispatches on the view id. The banner ad
 * card follows the same show-or-hide rules as the exit page. Pressing back does not leave
 * directly; it hands over to ExitPageActivity and clears this task.
 */
package com.soldario.thumbnaildownloader.view

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import com.google.android.gms.ads.AdView
import com.soldario.thumbnaildownloader.R
import com.soldario.thumbnaildownloader.utility.AdsUtil
import com.soldario.thumbnaildownloader.utility.Constants
import com.soldario.thumbnaildownloader.utility.Utility
import com.soldario.thumbnaildownloader.view.searchImage.SearchImageActivity
import unnamed.BaseActivity

class HomeActivity : BaseActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        initClick()
        loadAds()
    }

    private fun initClick() {
        findViewById<CardView>(R.id.crdPasteLinkAndDownload).setOnClickListener(this)
        findViewById<CardView>(R.id.crdRecentSearch).setOnClickListener(this)
        findViewById<CardView>(R.id.crdShare).setOnClickListener(this)
        findViewById<CardView>(R.id.crdRateUs).setOnClickListener(this)
        findViewById<CardView>(R.id.crdPrivacy).setOnClickListener(this)
        findViewById<CardView>(R.id.crdMoreApps).setOnClickListener(this)
        findViewById<CardView>(R.id.crdWebview).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Counted before the id is checked, so each registered card counts once per tap, whichever
        // screen it opens.
        prefHelper.setClickCount()
        when (v?.id) {
            R.id.crdPasteLinkAndDownload -> {
                pasteClick()
            }

            R.id.crdRecentSearch -> {
                recentClick()
            }

            R.id.crdShare -> {
                shareClick()
            }

            R.id.crdRateUs -> {
                rateUsClick()
            }

            R.id.crdPrivacy -> {
                privacyClick()
            }

            R.id.crdMoreApps -> {
                moreAppsClick()
            }

            R.id.crdWebview -> {
                openWebview()
            }
        }
    }

    private fun openWebview() {
        try {
            // Opens the image web search screen; any failure to start it is caught and logged.
            val i = Intent(this, SearchImageActivity::class.java)
            startActivity(i)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun moreAppsClick() {
        try {
            startActivity(Intent.parseUri(Constants.MORE_APPS_URL, 0))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun privacyClick() {
        try {

            // ACTION_VIEW with the parsed URI lets the system pick a browser. If no app can open
            // it, the exception is caught and logged.
            val url = Constants.PRIVACY_POLICY
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            startActivity(i)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun rateUsClick() {
        try {
            // The URI string is read as an intent URI with flags 0, the same way ExitPageActivity
            // reads it.
            startActivity(Intent.parseUri(Constants.SHARE_APP, 0))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun shareClick() {
        try {
            val url = Constants.SHARE_APP
            val i = Intent(Intent.ACTION_SEND)
            // The message and the link are joined by a newline into a single plain-text extra.
            val shareText = Constants.SHARE_APP_MESSAGE + "\n" + url

            i.type = "text/plain"
            i.putExtra(Intent.EXTRA_TEXT, shareText)
            // createChooser shows the app picker every time, even when the user has set a default,
            // and titles it "Select Application".
            startActivity(Intent.createChooser(i, "Select Application"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Both targets are activities inside this app, so they are started without the try/catch used
     * for external intents.
     */
    private fun recentClick() {
        startActivity(Intent(this, RecentSearchActivity::class.java))
    }

    private fun pasteClick() {
        startActivity(Intent(this, SearchActivity::class.java))
    }

    private fun loadAds() {
        val adView = findViewById<AdView>(R.id.adView)
        val crdAds = findViewById<CardView>(R.id.crdAds)
        val lnrProgress = findViewById<LinearLayout>(R.id.lnrProgress)

        // The card is hidden when ads are disabled or the device is offline. Otherwise the
        // progress row shows until the banner's onLoad callback hides it.
        if (Constants.IS_ADS_SHOW) {
            if (Utility.isNetworkAvailable(this)) {
                adView.visibility = View.VISIBLE

                AdsUtil.loadBannerAds(this, adView, object : AdsUtil.Companion.BannerAdsCallback {
                    override fun onLoad() {
                        lnrProgress.visibility = View.GONE
                    }
                })

            } else {
                crdAds.visibility = View.GONE
            }
        } else {
            crdAds.visibility = View.GONE
        }
    }

    override fun onBackPressed() {

        // finishAffinity removes HomeActivity and anything below it in the task, so backing out of
        // the exit page does not return here.
        startActivity(Intent(this, ExitPageActivity::class.java))
        finishAffinity()
    }
}
