/*
 * Clears the screen's isDouble flag, ending the double-press back window.
 */
package com.soldario.thumbnaildownloader.view

internal class BackPressedResetRunnable(private val activity: RecentSearchActivity) : Runnable {
    override fun run() {
        activity.isDouble = false
    }
}
