/*
 * Previews a remote image and saves it on demand. onCreate requests two banners, wires the
 * buttons, then starts a Glide load of the "url" extra into a Bitmap. The download button works
 * only after that load has filled the bitmap field; before then it shows "Image not found!". A
 * successful save returns RESULT_OK to the caller and closes the screen, while the cross button
 * closes it without a result.
 */
package com.soldario.thumbnaildownloader.view

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.ads.AdView
import com.soldario.thumbnaildownloader.R
import com.soldario.thumbnaildownloader.utility.AdsUtil
import com.soldario.thumbnaildownloader.utility.ImageUtil
import unnamed.BaseActivity

class PreviewImageActivity : BaseActivity() {

    /**
     * Stays null until Glide's onResourceReady delivers the decoded image; this is the image that
     * gets saved.
     */
    var bitmap: Bitmap? = null
    /**
     * Set to true when a save starts and reset only after a save succeeds. initOnClick reads it
     * once, during onCreate.
     */
    var isClick: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview_image)
        AdsUtil.loadBannerAds(this, findViewById<AdView>(R.id.adView))
        AdsUtil.loadBannerAds(this, findViewById<AdView>(R.id.adView1))
        initOnClick()
        loadImage()
    }

    private fun initOnClick() {

        if (!isClick) {

            findViewById<LinearLayout>(R.id.lnrDownload).setOnClickListener(object:View.OnClickListener{
                override fun onClick(view: View?) {

                    // Nothing happens on this tap when onPermissionGranted returns false.
                    if (!onPermissionGranted()){
                        return
                    }

                    AdsUtil.loadIntertitalAds(this@PreviewImageActivity)
                    prefHelper.setClickCount()
                    isClick = true

                    try {
                        if (bitmap == null) {
                            showMsg("Image not found!")
                            return
                        }

                        // The returned path is shown to the user; an empty string is treated as a
                        // failed save.
                        val path = ImageUtil.storeImageTosdCard(bitmap!!)

                        // showMsg returns Unit, so this return exits onClick after showing the
                        // message.
                        if (path == "") return showMsg("Image not saved.")
                        showMsg("Image saved. \n${path}")
                        isClick = false
                        val intent = Intent()
                        // The result intent carries no data; RESULT_OK alone tells the caller the
                        // image was saved. On failure, the screen stays open.
                        setResult(RESULT_OK,intent)
                        finish()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            })

            findViewById<ImageView>(R.id.imgCross).setOnClickListener(object:View.OnClickListener{
                override fun onClick(view: View?) {
                    prefHelper.setClickCount()
                    // Calls the superclass back handling directly, so the screen closes the same
                    // way as a system back press.
                    super@PreviewImageActivity.onBackPressed()
                }
            })

        }
    }

    private fun loadImage() {

        val imageView = findViewById<ImageView>(R.id.imgImage)

        // The load is bound to this activity's lifecycle. The no-argument CustomTarget requests
        // the original size, so the saved bitmap keeps the source resolution.
        Glide.with(this)
            .asBitmap()
            .load(intent.getStringExtra("url"))
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    imageView.setImageBitmap(resource)
                    bitmap = resource
                }

                // Nothing is released here; the bitmap field and the ImageView keep their last
                // image.
                override fun onLoadCleared(placeholder: Drawable?) {
                }

            })
    }
}
