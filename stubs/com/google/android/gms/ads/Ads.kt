/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which no registry here
 * serves with this API; an ad service is not rebuilt. It has only the members the app calls and
 * serves no ad: every load is reported as failed to the listener set at that moment, posted to the
 * main thread later, as the real SDK reports.
 */
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

/** The error code the SDK gives when it has no ad to serve. */
const val ERROR_CODE_NO_FILL = 3

internal fun later(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

object MobileAds {
    /**
     * The real SDK's listener receives an InitializationStatus; this one takes no argument.
     */
    @JvmStatic
    fun initialize(context: Context, listener: () -> Unit) = later(listener)
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdClosed() {}
}

class LoadAdError(val code: Int, val message: String)

/** A plain view that layouts hold where a banner would be; it stays empty. */
class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) = later { adListener?.onAdFailedToLoad(ERROR_CODE_NO_FILL) }
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) = later { adListener?.onAdFailedToLoad(ERROR_CODE_NO_FILL) }

    /** Never reached: no ad ever loads. */
    fun show() {}
}
