package com.soldario.thumbnaildownloader.editor

import android.graphics.Color
import android.view.View
import android.widget.LinearLayout

import com.soldario.thumbnaildownloader.R
import com.soldario.thumbnaildownloader.utility.Utility

/**
 * Fills a row with one tappable swatch per colour of R.array.picker_colors, the list both colour
 * pickers of the editor share.
 */
internal fun addColorSwatches(row: LinearLayout, onPick: (Int) -> Unit) {
    val colors = row.resources.obtainTypedArray(R.array.picker_colors)
    val size = Utility.convertDpToPixel(36f, row.context)
    for (i in 0 until colors.length()) {
        // Black stands in for an entry that holds no colour.
        val color = colors.getColor(i, Color.BLACK)
        row.addView(View(row.context).apply {
            setBackgroundColor(color)
            // These margins are raw pixels, unlike the 36 dp size.
            layoutParams = LinearLayout.LayoutParams(size, size).apply { setMargins(4, 4, 4, 4) }
            setOnClickListener { onPick(color) }
        })
    }
    // Each colour was read into an Int above, so the click listeners still work after the array is
    // recycled.
    colors.recycle()
}
