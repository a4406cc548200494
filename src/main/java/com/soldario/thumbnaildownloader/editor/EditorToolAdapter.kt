/*
 * Binds a list of editor tool icons into rows sized so five fit the screen width, and highlights
 * the last tapped one. Tapping an icon passes its model to the context, which must implement
 * Callback and be a BaseActivity. The adapter then stores that position and redraws every row.
 */
package com.soldario.thumbnaildownloader.editor

import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.soldario.thumbnaildownloader.R
import com.soldario.thumbnaildownloader.utility.Utility

import unnamed.BaseActivity

class EditorToolAdapter(var context: Context, var list: ArrayList<EditorToolModel>) : RecyclerView.Adapter<EditorToolAdapter.ViewHolder>() {

    /**
     * -1 matches no position, so no icon is highlighted until the first tap.
     */
    private var selectedPos: Int = -1
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(context).inflate(R.layout.item_editor_tool, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val mod = list[position]

        holder.imgImage.setImageDrawable(mod.image)
        // Both branches set a background because recycled holders would otherwise keep an earlier
        // row's highlight.
        if (selectedPos == position)
            holder.imgImage.background = ContextCompat.getDrawable(context, R.drawable.round_selected)
        else
            holder.imgImage.background = ContextCompat.getDrawable(context, R.drawable.round_transparent)
        val padding = Utility.convertDpToPixel(8f, context)
        holder.imgImage.setPadding(padding, padding, padding, padding)

        //region Setting width of Main RelativeLayout so five items fit the screen
        val displayMetrics = DisplayMetrics()
        (context as BaseActivity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        val margin: Int = Utility.convertDpToPixel(22f, context)
        // Example: if the screen is 1080 px wide and the 22 dp margin comes to 66 px, each row is
        // (1080 - 66) / 5 = 202 px.
        val width = (displayMetrics.widthPixels - margin) / 5

        holder.rlMain.layoutParams.width = width
        //endregion

        holder.imgImage.setOnClickListener {
            (context as EditorToolAdapter.Callback).callback(mod)
            selectedPos = position
            // Rebinding all rows clears the old highlight as well as drawing the new one.
            notifyDataSetChanged()
        }

    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val imgImage: ImageView = view.findViewById(R.id.imgIcon)
        val rlMain: RelativeLayout = view.findViewById(R.id.rlMain)

    }

    interface Callback {
        fun callback(mod: EditorToolModel)
    }

}
