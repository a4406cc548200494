/*
 * Names the four actions edit, crop, download and delete.
 */
package com.soldario.thumbnaildownloader.enum_

enum class RecentEnum {
    EDIT, CROP, DOWNLOAD, DELETE
}
