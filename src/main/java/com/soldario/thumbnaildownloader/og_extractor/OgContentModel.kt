/*
 * Holds Open Graph tag values as mutable strings; unset fields stay empty, never null.
 */
package com.soldario.thumbnaildownloader.og_extractor

data class OgContentModel(
    var ogTitle: String = "",
    var ogDescription: String = "",
    var ogUrl: String = "",
    var ogImages: String = "",
    var ogSiteName: String = "",
    var ogType: String = "",
    var ogVideo: String = "",
    var ogVideoUrl: String = ""
)
