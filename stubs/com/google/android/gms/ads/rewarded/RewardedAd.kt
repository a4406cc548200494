/*
 * Stand-in for the Google Mobile Ads SDK's rewarded ads (see ../Ads.kt): it serves no ad, and
 * every load is reported as failed to its callback, posted to the main thread.
 */
package com.google.android.gms.ads.rewarded

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.ERROR_CODE_NO_FILL
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.later

class RewardedAd(context: Context, val adUnitId: String) {
    fun loadAd(request: AdRequest, callback: RewardedAdLoadCallback) =
        later { callback.onRewardedAdFailedToLoad(LoadAdError(ERROR_CODE_NO_FILL, "No ad to show.")) }
}

open class RewardedAdLoadCallback {
    open fun onRewardedAdLoaded() {}
    open fun onRewardedAdFailedToLoad(adError: LoadAdError) {}
}
