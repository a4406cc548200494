/*
 * Shows a bottom sheet grid built from the R.array.emoji strings and reports the tapped entry
 * through an optional listener before closing itself. setEmojiListener must be called before a tap
 * for the choice to reach anyone.
 */
package com.soldario.thumbnaildownloader.editor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.GridView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.soldario.thumbnaildownloader.R

/**
 * Emoji sheet: a grid of the emoji in R.array.emoji; a tap hands one to EmojiListener and closes
 * the sheet.
 */
class EmojiBSFragment : BottomSheetDialogFragment() {

    /**
     * Null until setEmojiListener runs; a tap before then only closes the sheet.
     */
    private var emojiListener: EmojiListener? = null

    interface EmojiListener {
        fun onEmojiClick(emojiUnicode: String)
    }

    fun setEmojiListener(emojiListener: EmojiListener) {
        this.emojiListener = emojiListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_bottom_sticker_emoji_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The same array feeds the adapter and the tap lookup, so position always indexes the
        // string shown in that cell.
        val emojis = resources.getStringArray(R.array.emoji)
        view.findViewById<GridView>(R.id.gvEmoji).apply {
            adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, emojis)
            setOnItemClickListener { _, _, position, _ ->
                emojiListener?.onEmojiClick(emojis[position])
                dismiss()
            }
        }
    }
}
