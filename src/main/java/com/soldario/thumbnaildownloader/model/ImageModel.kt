/*
 * Holds an image URL together with the URL that was searched.
 */
package com.soldario.thumbnaildownloader.model

data class ImageModel(val searchedUrl: String, val imageUrl: String)
