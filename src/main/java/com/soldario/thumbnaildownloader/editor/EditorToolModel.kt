/*
 * Pairs an editor tool's icon drawable with its Editor type.
 */
package com.soldario.thumbnaildownloader.editor

import android.graphics.drawable.Drawable

data class EditorToolModel(val image: Drawable, val type: Editor)
