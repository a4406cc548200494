/*
 * Shows the exit screen that HomeActivity opens when back is pressed. It has a banner ad inside a
 * card and four cards: rate, more apps, back and exit. onCreate wires the clicks, then decides
 * whether the ad card is shown. Going back restarts HomeActivity and clears this task; exit only
 * finishes this screen.
 */
package com.soldario.thumbnaildownloader.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import com.google.android.gms.ads.AdView
import com.soldario.thumbnaildownloader.R
import com.soldario.thumbnaildownloader.utility.AdsUtil
import com.soldario.thumbnaildownloader.utility.Constants
import com.soldario.thumbnaildownloader.utility.Utility
import unnamed.BaseActivity

class ExitPageActivity : BaseActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exit_page)
        initClick()
        loadAds()
    }

    private fun loadAds() {

        val adView = findViewById<AdView>(R.id.adView)
        val crdAds = findViewById<CardView>(R.id.crdAds)
        val lnrProgress = findViewById<LinearLayout>(R.id.lnrProgress)

        // The whole ad card is hidden when ads are switched off or there is no connection. When an
        // ad is requested, the progress row stays visible until the onLoad callback hides it.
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

    private fun initClick() {
        findViewById<CardView>(R.id.crdRateUs).setOnClickListener(this)
        findViewById<CardView>(R.id.crdMoreApps).setOnClickListener(this)
        findViewById<CardView>(R.id.crdBack).setOnClickListener(this)
        findViewById<CardView>(R.id.crdExit).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Dispatches on the view ids registered in initClick.
        when (v!!.id) {
            R.id.crdRateUs -> {
                rateUs()
            }
            R.id.crdMoreApps -> {
                moreApps()
            }
            R.id.crdBack -> {
                backScreen()
            }
            R.id.crdExit -> {
                // HomeActivity calls finishAffinity when it opens this page, so finishing here
                // leaves no earlier app screen in the task.
                finish()
            }
        }
    }

    private fun backScreen() {
        try {
            // Home is started before finishAffinity, so the new HomeActivity survives while this
            // activity and those below it in the task are closed.
            startActivity(Intent(this, HomeActivity::class.java))
            finishAffinity()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun moreApps() {
        try {
            // parseUri with flags 0 reads the constant as an intent URI. If it fails to parse or
            // no app handles it, the exception is caught and logged, so the click does nothing.
            startActivity(Intent.parseUri(Constants.MORE_APPS_URL, 0))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun rateUs() {
        try {
            // Uses the same URI constant that HomeActivity's share message sends.
            startActivity(Intent.parseUri(Constants.SHARE_APP, 0))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
