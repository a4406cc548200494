/*
 * Finishes the given recent-search screen when the ad helper calls its isClose callback.
 */
package com.soldario.thumbnaildownloader.view

import com.soldario.thumbnaildownloader.utility.AdsUtil

internal class BackPressedCloseCallback(private val activity: RecentSearchActivity) : AdsUtil.Companion.LoadCallback {
    override fun isClose() {
        activity.finish()
    }
}
