package com.soldario.thumbnaildownloader.og_extractor

/**
 * beforeLoading runs on the main thread before the fetch; afterLoading runs after it, with a model
 * that is never null.
 */
interface OgContentCallback {
    fun beforeLoading()
    fun afterLoading(ogContent: OgContentModel)
}
