/*
 * Loads AdMob banner, interstitial and rewarded ads; the banner and interstitial paths do nothing
 * at all when Constants.IS_ADS_SHOW is false. Both of those paths first check
 * Utility.isNetworkAvailable: offline, the banner view is hidden and no interstitial is requested.
 * Callers learn the outcome through the two callback interfaces, BannerAdsCallback after a banner
 * loads and LoadCallback after an interstitial fails or is closed.
 */
package com.soldario.thumbnaildownloader.utility

import android.content.Context
import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.soldario.thumbnaildownloader.R

class AdsUtil {
    companion object {

        /**
         * Fires when an interstitial fails to load or is dismissed. It never fires when ads are
         * turned off or the network check fails, so a caller must not wait on it before going on.
         */
        interface LoadCallback {
            fun isClose()
        }

        interface BannerAdsCallback {
            fun onLoad()
        }

        /**
         * The listener is set only when a callback is given, so without one any listener already
         * on the adView stays in place.
         */
        fun loadBannerAds(context: Context, adView: AdView, callback: BannerAdsCallback? = null) {
            if (!Constants.IS_ADS_SHOW) {
                return
            }
            if (Utility.isNetworkAvailable(context)) {
                adView.visibility = View.VISIBLE
                val adRequest = AdRequest.Builder().build()
                if (callback != null) {
                    adView.adListener = object : AdListener() {
                        override fun onAdLoaded() {
                            super.onAdLoaded()
                            callback.onLoad()
                        }
                    }
                }
                adView.loadAd(adRequest)
            } else {
                adView.visibility = View.GONE
            }
        }

        fun loadIntertitalAds(context: Context, callback: LoadCallback? = null) {
            if (!Constants.IS_ADS_SHOW) {
                return
            }
            if (Utility.isNetworkAvailable(context)) {
                val interstitial = InterstitialAd(context)
                interstitial.adUnitId = context.getString(R.string.interstitialAdId)
                interstitial.loadAd(AdRequest.Builder().build())
                // The interstitial is shown as soon as it loads, so calling this method puts a
                // full-screen ad up with no further step from the caller.
                interstitial.adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        super.onAdLoaded()
                        interstitial.show()
                    }

                    override fun onAdFailedToLoad(errorCode: Int) {
                        super.onAdFailedToLoad(errorCode)
                        callback?.isClose()
                    }

                    override fun onAdClosed() {
                        super.onAdClosed()
                        callback?.isClose()
                    }
                }

            }
        }

        /**
         * Requests a rewarded ad with a fixed unit id and gives no load result back to the caller.
         */
        fun loadRewardedAds(context: Context) {
            val adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
            val rewardedAd = RewardedAd(context, adUnitId)

            val adLoadCallback = object : RewardedAdLoadCallback() {
                override fun onRewardedAdLoaded() {
                    // Ad successfully loaded.
                }

                override fun onRewardedAdFailedToLoad(adError: LoadAdError) {
                    // Ad failed to load.
                }
            }
            rewardedAd.loadAd(AdRequest.Builder().build(), adLoadCallback)
        }
    }
}
