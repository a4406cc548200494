/*
 * Dialog that collects a line of text and a colour, tinting the field as swatches are tapped, and
 * hands both to the listener when done is pressed.
 */
package com.soldario.thumbnaildownloader.editor

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.fragment.app.DialogFragment

import com.soldario.thumbnaildownloader.R

/**
 * Text dialog: a text field and colour swatches; done hands the text and the chosen colour
 * (black until one is tapped) to TextEditor and closes the dialog.
 */
class TextEditorDialogFragment : DialogFragment() {

    private var textEditor: TextEditor? = null
    /**
     * Holds the last swatch tapped; onDone receives this value, so the field's tint and the
     * reported colour stay equal.
     */
    private var colorCode: Int = Color.BLACK

    interface TextEditor {
        fun onDone(inputText: String, colorCode: Int)
    }

    fun setOnTextEditorListener(textEditor: TextEditor) {
        this.textEditor = textEditor
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.add_text_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val edtText = view.findViewById<EditText>(R.id.edtText)
        // Tints the field before any tap, so it already matches the black that would be reported.
        edtText.setTextColor(colorCode)
        addColorSwatches(view.findViewById(R.id.lnrColors)) {
            colorCode = it
            edtText.setTextColor(it)
        }
        view.findViewById<View>(R.id.txtDone).setOnClickListener {
            // The text goes as typed, even when empty; dismiss follows whether or not a listener
            // was set.
            textEditor?.onDone(edtText.text.toString(), colorCode)
            dismiss()
        }
    }
}
