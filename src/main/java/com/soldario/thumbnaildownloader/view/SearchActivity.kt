/*
 * Lets the user get a page's preview image from a URL that is typed, pasted or shared in, then
 * edit, crop, save or clear it. A search checks the network and the field, then runs OgTagParser
 * with a callback that moves the screen through the Type states and passes the image URL to Glide.
 * When Glide delivers the image, it is shown, kept in `bitmap` and recorded through prefHelper.
 * The edit, crop and download actions all read `bitmap`, so they only work after a load has
 * finished. Crop results come back through onActivityResult and open PreviewImageActivity.
 */
package com.soldario.thumbnaildownloader.view

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.soldario.thumbnaildownloader.R
import com.soldario.thumbnaildownloader.editor.EditImageActivity
import com.soldario.thumbnaildownloader.model.ImageModel
import com.soldario.thumbnaildownloader.og_extractor.OgContentCallback
import com.soldario.thumbnaildownloader.og_extractor.OgContentModel
import com.soldario.thumbnaildownloader.og_extractor.OgTagParser
import com.soldario.thumbnaildownloader.utility.AdsUtil
import com.soldario.thumbnaildownloader.utility.Constants
import com.soldario.thumbnaildownloader.utility.ImageUtil
import com.soldario.thumbnaildownloader.utility.Utility
import com.yalantis.ucrop.UCrop

import kotlinx.android.synthetic.main.activity_search.*

import unnamed.BaseActivity

class SearchActivity : BaseActivity(), View.OnClickListener {

    /**
     * States of the result area: setView maps each one to whether lnrItem or animationView is
     * visible and which animation file plays.
     */
    enum class Type {
        CLEAR, SEARCHING, NOT_FOUND, FOUND
    }

    /**
     * Last image delivered by Glide, assigned in this class only by loadImage's target; edit, crop
     * and download check it for null and otherwise show "Image not loaded."
     */
    var bitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        // CLEAR hides both result panels before initShareIntent runs; that step may fill the field
        // but never starts a search.
        setView(Type.CLEAR)
        initClick()
        initShareIntent()

        loadAds()

    }

    /**
     * Puts the first entry from Utility.pullLinks on a shared ACTION_SEND text into the search
     * field. A null MIME type makes `type!!` throw, and the catch swallows it, leaving the field
     * empty.
     */
    private fun initShareIntent() {
        try {
            val action = intent.action
            val type = intent.type

            if (Intent.ACTION_SEND == action) {
                if (type!!.startsWith("text/")) {
                    val sharedText = getIntent().getStringExtra(Intent.EXTRA_TEXT)
                    if (sharedText != null) {
                        val listLink = Utility.pullLinks(sharedText)
                        if (listLink.size > 0) {
                            edtSearch.setText(listLink[0])
                        } else showMsg("Invalid.")
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun setView(type: Type) {
        when (type) {
            Type.CLEAR -> {
                lnrItem.visibility = View.GONE
                animationView.visibility = View.GONE
            }
            Type.SEARCHING -> {
                lnrItem.visibility = View.GONE
                animationView.visibility = View.VISIBLE
                animationView.setAnimation("search.json")
                animationView.playAnimation()
            }
            Type.NOT_FOUND -> {
                lnrItem.visibility = View.GONE
                animationView.visibility = View.VISIBLE
                animationView.setAnimation("not_found.json")
                animationView.playAnimation()
            }
            Type.FOUND -> {
                // Reaching FOUND also requests an interstitial ad, so each successful search asks
                // for one here.
                AdsUtil.loadIntertitalAds(this)
                lnrItem.visibility = View.VISIBLE
                animationView.visibility = View.GONE
            }
        }
    }


    private fun initClick() {
        imgCross.setOnClickListener(this)
        imgClear.setOnClickListener(this)
        imgSearch.setOnClickListener(this)
        lnrEdit.setOnClickListener(this)
        lnrCrop.setOnClickListener(this)
        lnrDownload.setOnClickListener(this)
        lnrDelete.setOnClickListener(this)
        btnPaste.setOnClickListener(this)
        btnSearch.setOnClickListener(this)
        // Only the keyboard's search action is consumed; returning false for any other action
        // leaves it to the default handling.
        edtSearch.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard()
                    performSearch()
                    return true
                }
                return false
            }
        })
    }

    /**
     * Connectivity is checked first, then blank input is rejected: "   " trims to "" and shows
     * PLS_ENTER_URL without creating an OgTagParser.
     */
    private fun performSearch() {
        if (Utility.isNetworkAvailable(this)) {
            val url = edtSearch.text.toString()

            if (url.trim() == "") {
                showMsg(Constants.PLS_ENTER_URL)
            } else {
                OgTagParser().execute(url, object : OgContentCallback {
                    override fun beforeLoading() {
                        setView(Type.SEARCHING)
                    }

                    override fun afterLoading(ogContent: OgContentModel) {
                        // The image value is trimmed, so an empty or blank value shows NOT_FOUND
                        // instead of starting a load.
                        if (ogContent.ogImages.trim() != "") {
                            setView(Type.FOUND)
                            // lnrItem is already visible at this point, before the bitmap arrives
                            // asynchronously from loadImage.
                            loadImage(ogContent.ogImages)
                            AdsUtil.loadIntertitalAds(this@SearchActivity)
                        } else setView(Type.NOT_FOUND)
                    }
                })
            }
        } else showMsg(getString(R.string.no_internet_connection))
    }


    /**
     * Loads the URL as a Bitmap into a CustomTarget. On success the view, `bitmap` and the
     * prefHelper list (the field's text at that moment plus the image URL) are updated. A failed
     * load changes nothing, so `bitmap` keeps any earlier image.
     */
    private fun loadImage(ogImage: String) {
        Glide.with(this)
            .asBitmap()
            .load(ogImage)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    imgImage.setImageBitmap(resource)
                    bitmap = resource
                    prefHelper.addToList(
                        ImageModel(
                            edtSearch.text.toString(), ogImage
                        )
                    )
                }
                override fun onLoadCleared(placeholder: Drawable?) {}
            })
    }


    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imgCross -> {
                prefHelper.setClickCount()
                super.onBackPressed()
            }

            R.id.imgClear -> {
                hideKeyboard()
                edtSearch.setText("")
            }
            R.id.imgSearch, R.id.btnSearch -> {
                hideKeyboard()
                performSearch()
            }

            // Edit, crop and download return early unless onPermissionGranted() is true, and wrap
            // their work in try/catch so a failing conversion or write only prints a stack trace.
            R.id.lnrEdit -> {
                if (!onPermissionGranted()) return
                prefHelper.setClickCount()
                try {
                    if (bitmap != null) {
                        startActivity(
                            Intent(this, EditImageActivity::class.java)
                                .putExtra("url", ImageUtil.bitmapToUri(bitmap!!).toString())
                        )
                    } else showMsg("Image not loaded.")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            R.id.lnrCrop -> {
                if (!onPermissionGranted()) return
                prefHelper.setClickCount()
                try {
                    if (bitmap != null) {
                        Utility.openCropper(this, bitmap!!)
                    } else showMsg("Image not loaded.")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Delete needs no permission: it requests an interstitial, empties the field and
            // returns to CLEAR.
            R.id.lnrDelete -> {
                AdsUtil.loadIntertitalAds(this)
                edtSearch.setText("")
                setView(Type.CLEAR)
            }

            R.id.lnrDownload -> {
                if (!onPermissionGranted()) return
                AdsUtil.loadIntertitalAds(this)
                try {
                    if (bitmap != null) {
                        val path = ImageUtil.storeImageTosdCard(bitmap!!)
                        // An empty returned path is reported as "Image not saved."; otherwise the
                        // path is shown after a newline.
                        showMsg(if (path == "") "Image not saved." else "Image Saved.\n" + path)
                    } else showMsg("Image not loaded.")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            R.id.btnPaste -> pasteClick()
            else -> {}
        }
    }

    /**
     * Handles only RESULT_OK with CROP_REQUEST_CODE, reading the cropped image's URI from
     * UCrop.EXTRA_OUTPUT_URI and passing it to PreviewImageActivity as "url". A null intent or
     * extras makes the `!!` throw.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constants.CROP_REQUEST_CODE) {
                val extras = intent!!.extras!!
                startActivity(
                    Intent(this, PreviewImageActivity::class.java)
                        .putExtra("url", extras[UCrop.EXTRA_OUTPUT_URI].toString())
                )
            }
        }
    }

    /**
     * Runs only on API 23 and above, where getSystemService accepts a class; on older versions a
     * tap does nothing.
     */
    protected fun pasteClick() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val clip =
                this.getSystemService(ClipboardManager::class.java)!!.primaryClip
            // The clipboard may be empty
            val string = clip?.getItemAt(0)?.text
            // Null clip text does nothing. Otherwise the first entry from pullLinks goes into the
            // field, and an empty list shows "Invalid."
            if (string != null) {
                val listLink = Utility.pullLinks(string.toString())
                if (listLink.size > 0) edtSearch.setText(listLink[0])
                else showMsg("Invalid.")
            }
        }
    }

    /**
     * Shows the banner only when Constants.IS_ADS_SHOW is set and the network is up; otherwise the
     * whole ad card is hidden.
     */
    private fun loadAds() {
        if (Constants.IS_ADS_SHOW && Utility.isNetworkAvailable(this)) {
            adView_.visibility = View.VISIBLE
            AdsUtil.loadBannerAds(this, adView_,
                object : AdsUtil.Companion.BannerAdsCallback {
                    override fun onLoad() {
                        // The progress row stays visible until the banner reports that it has
                        // loaded.
                        lnrProgress.visibility = View.GONE
                    }
                })
        } else crdAds.visibility = View.GONE
    }
}
