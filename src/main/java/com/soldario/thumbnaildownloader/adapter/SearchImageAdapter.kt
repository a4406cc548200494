/*
 * Shows each image URL string in the list as an item_recent_search row. Glide loads the URL as a
 * bitmap into a CustomTarget kept on the ViewHolder, and the next bind of that holder clears it
 * before starting its own load. Edit, crop, download and delete each call a separate
 * SearchItemClick method on the host context. Each call passes the URL, the bitmap loaded so far
 * and the row position. While the device is online, rows whose position divides evenly by
 * Constants.ADS_SHOW_POSITION also load a banner ad. Other rows, and all rows while offline, hide
 * it.
 */
package com.soldario.thumbnaildownloader.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.ads.AdView
import com.soldario.thumbnaildownloader.R
import com.soldario.thumbnaildownloader.utility.AdsUtil
import com.soldario.thumbnaildownloader.utility.Constants
import com.soldario.thumbnaildownloader.utility.Utility
import java.util.ArrayList

class SearchImageAdapter(var context: Context,var list: ArrayList<String>) :
    RecyclerView.Adapter<SearchImageAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var view = LayoutInflater.from(context).inflate(R.layout.item_recent_search, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // This stays null until Glide calls onResourceReady, and the handlers pass it on as it
        // is, so the callbacks tell a row whose image has not loaded.
        var bitmap:Bitmap?=null
        // Cancels the load this holder started for its previous row, so it cannot land on this row.
        Glide.with(context).clear(holder.target)
        // A custom target is used instead of the ImageView so the loaded bitmap can be put on
        // screen and also kept for the click handlers.
        holder.target = Glide.with(context).asBitmap().load(list.get(position))
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    holder.imageView.setImageBitmap(resource)
                    bitmap = resource
                }
                // Left empty, so the ImageView of a recycled row still shows the last image until
                // this row's bitmap arrives.
                override fun onLoadCleared(placeholder: Drawable?) {
                }

            })
        // list.get(position) is read when the button is tapped, using the position captured at
        // bind. The cast throws ClassCastException if the context does not implement
        // SearchItemClick.
        holder.lnrCrop.setOnClickListener {
            (context as SearchItemClick).onClickCrop(list.get(position),bitmap,position)
        }

        holder.lnrDelete.setOnClickListener {
            (context as SearchItemClick).onClickDelete(list.get(position),bitmap,position)
        }

        holder.lnrDownload.setOnClickListener {
            (context as SearchItemClick).onClickDownload(list.get(position),bitmap,position)
        }

        holder.lnrEdit.setOnClickListener {
            (context as SearchItemClick).onClickEdit(list.get(position),bitmap,position)
        }


        if (Utility.isNetworkAvailable(context)) {
            // Position 0 always passes, as 0 leaves no remainder. With an interval of 4, rows 0, 4
            // and 8 show a banner while row 6 hides it.
            if (position % Constants.ADS_SHOW_POSITION == 0) {
                holder.adView.visibility = View.VISIBLE
                AdsUtil.loadBannerAds(context,holder.adView)
            } else {
                holder.adView.visibility = View.GONE
            }
        } else {
            // Hiding here as well clears a banner that a recycled holder may still show from an
            // earlier online bind.
            holder.adView.visibility = View.GONE
        }
    }



    /**
     * A nested class in Kotlin, so the holder keeps no reference to the adapter. target is the
     * holder's latest Glide request, or null before its first bind.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView = view.findViewById<ImageView>(R.id.imgImage)
        val lnrEdit = view.findViewById<LinearLayout>(R.id.lnrEdit)
        val lnrCrop = view.findViewById<LinearLayout>(R.id.lnrCrop)
        val lnrDownload = view.findViewById<LinearLayout>(R.id.lnrDownload)
        val lnrDelete = view.findViewById<LinearLayout>(R.id.lnrDelete)
        val adView = view.findViewById<AdView>(R.id.adView)
        var target: CustomTarget<Bitmap>? = null
    }

    /**
     * Implemented by the context given to the adapter, with one method per button. bitmap is null
     * when the row's image had not finished loading at the time of the tap.
     */
    interface SearchItemClick{
        fun onClickEdit(imageUrl: String,bitmap: Bitmap?,position: Int)
        fun onClickCrop(imageUrl: String,bitmap: Bitmap?,position: Int)

        fun onClickDownload(imageUrl: String,bitmap: Bitmap?,position: Int)
        fun onClickDelete(imageUrl: String,bitmap: Bitmap?,position: Int)
    }
}
