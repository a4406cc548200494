/*
 * Bottom sheet that turns swatch taps and seek-bar moves into calls on a listener set through
 * setPropertiesChangeListener. The sheet keeps no values of its own, so the listener holds the
 * brush state.
 */
package com.soldario.thumbnaildownloader.editor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.soldario.thumbnaildownloader.R

/**
 * Brush sheet: colour swatches, an opacity bar (0 to 100) and a brush-size bar; every change is
 * handed to Properties at once.
 */
class PropertiesBSFragment : BottomSheetDialogFragment(), SeekBar.OnSeekBarChangeListener {

    /**
     * Null until set; changes made before then are dropped.
     */
    private var properties: Properties? = null

    interface Properties {
        fun onColorChanged(colorCode: Int)
        fun onOpacityChanged(opacity: Int)
        fun onBrushSizeChanged(brushSize: Int)
    }

    fun setPropertiesChangeListener(properties: Properties) {
        this.properties = properties
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_bottom_properties_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addColorSwatches(view.findViewById(R.id.lnrColors)) { properties?.onColorChanged(it) }
        // Both bars share this fragment as their listener, and onProgressChanged tells them apart
        // by view id.
        view.findViewById<SeekBar>(R.id.sbOpacity).setOnSeekBarChangeListener(this)
        view.findViewById<SeekBar>(R.id.sbSize).setOnSeekBarChangeListener(this)
    }

    /**
     * fromUser is ignored, so progress set from code reports just like a drag; for example,
     * setting sbSize to 30 yields onBrushSizeChanged(30).
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        when (seekBar.id) {
            R.id.sbOpacity -> properties?.onOpacityChanged(progress)
            R.id.sbSize -> properties?.onBrushSizeChanged(progress)
        }
    }

    /**
     * Only the progress value matters, so touch start and stop do nothing.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
