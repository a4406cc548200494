package com.soldario.thumbnaildownloader.og_extractor

/**
 * beforeLoading runs on the main thread before the fetch; afterLoading runs after it.
 */
interface OgContentCallback {
    fun beforeLoading()
    fun afterLoading(ogContent: OgContentModel?)
}
