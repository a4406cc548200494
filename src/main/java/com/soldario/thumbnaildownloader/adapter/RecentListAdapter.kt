/*
 * Shows each ImageModel in the list as an item_recent_search row. The row loads its imageUrl
 * through Glide as a bitmap and offers edit, crop, download and delete buttons. onBindViewHolder
 * starts the load and keeps its target on the ViewHolder so the next bind of that holder can
 * cancel it. It also wires the four buttons to the host context, which must implement Callback.
 * Once the bitmap has loaded, it travels with each click so the host can use it without loading it
 * again. While the device is online, rows whose position is a multiple of
 * Constants.ADS_SHOW_POSITION also show a banner.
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
import com.soldario.thumbnaildownloader.enum_.RecentEnum
import com.soldario.thumbnaildownloader.model.ImageModel
import com.soldario.thumbnaildownloader.utility.AdsUtil
import com.soldario.thumbnaildownloader.utility.Constants
import com.soldario.thumbnaildownloader.utility.Utility
import java.util.ArrayList

class RecentListAdapter(var context: Context,var list: ArrayList<ImageModel>) :
    RecyclerView.Adapter<RecentListAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var view = LayoutInflater.from(context).inflate(R.layout.item_recent_search, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var imageModel = list.get(position)
        // This stays null until Glide delivers the image, and the handlers pass it on as it is, so
        // the callback tells a row whose image has not loaded.
        var bitmap:Bitmap?=null
        // Cancels the load this holder started for its previous row, so it cannot land on this row.
        Glide.with(context).clear(holder.target)
        // The image goes into a CustomTarget rather than straight into the ImageView so the same
        // bitmap can also be captured for the click handlers below.
        holder.target = Glide.with(context).asBitmap().load(imageModel.imageUrl)
            .into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(
                resource: Bitmap,
                transition: Transition<in Bitmap>?
            ) {
               holder.imageView.setImageBitmap(resource)
               bitmap = resource
            }

            // Nothing is reset here, so a recycled row keeps showing its previous image until the
            // new load reaches onResourceReady.
            override fun onLoadCleared(placeholder: Drawable?) {
            }

        })
        // The cast runs on every click, so a context that does not implement Callback throws
        // ClassCastException only when a button is tapped. The position sent is the one captured
        // at this bind.
        holder.lnrEdit.setOnClickListener {
            (context as Callback).clickOperation(RecentEnum.EDIT,imageModel,bitmap,position)
        }
        holder.lnrCrop.setOnClickListener {
            (context as Callback).clickOperation(RecentEnum.CROP,imageModel,bitmap,position)
        }
        holder.lnrDownload.setOnClickListener {
            (context as Callback).clickOperation(RecentEnum.DOWNLOAD,imageModel,bitmap,position)
        }
        holder.lnrDelete.setOnClickListener {
            (context as Callback).clickOperation(RecentEnum.DELETE,imageModel,bitmap,position)
        }

        if (Utility.isNetworkAvailable(context)) {
            // Row 0 always qualifies, since 0 leaves no remainder. With an interval of 5, rows 0,
            // 5 and 10 get a banner and row 3 does not.
            if (position % Constants.ADS_SHOW_POSITION == 0) {
                holder.adView.visibility = View.VISIBLE
                AdsUtil.loadBannerAds(context,holder.adView)
            } else {
                // Both hiding branches matter because holders are recycled: a holder that showed a
                // banner for row 0 must lose it when rebound to row 3.
                holder.adView.visibility = View.GONE
            }
        } else {
            holder.adView.visibility = View.GONE
        }
    }



    /**
     * Looks up the row's views once per holder. target is the Glide request last started for this
     * holder, or null before its first bind.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView = view.findViewById<ImageView>(R.id.imgImage)
        val lnrEdit = view.findViewById<LinearLayout>(R.id.lnrEdit)
        val lnrCrop = view.findViewById<LinearLayout>(R.id.lnrCrop)
        val lnrDownload = view.findViewById<LinearLayout>(R.id.lnrDownload)
        val lnrDelete = view.findViewById<LinearLayout>(R.id.lnrDelete)
        val adView = view.findViewById<AdView>(R.id.adView)
        var target: CustomTarget<Bitmap>? = null
    }

    /**
     * Implemented by the context passed to the adapter. RecentEnum tells which of the four buttons
     * was pressed, and bitmap is null if the image had not loaded yet.
     */
    interface Callback {
        fun clickOperation(recentEnum: RecentEnum, imageModel: ImageModel,bitmap: Bitmap?,position: Int)
    }
}
