/*
 * Shows the saved recent searches in a list and turns each row action into an edit, crop, save or
 * delete. The list is reloaded from prefHelper on every start, and all refreshes go through
 * notifyRecycler, which also switches the empty view. Crop results come back through
 * onActivityResult and open a preview. Back presses use a two-second double-press window, and the
 * ad helper closes the screen through the two small back-press classes.
 */
package com.soldario.thumbnaildownloader.view

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soldario.thumbnaildownloader.R
import com.soldario.thumbnaildownloader.adapter.RecentListAdapter
import com.soldario.thumbnaildownloader.editor.EditImageActivity
import com.soldario.thumbnaildownloader.enum_.RecentEnum
import com.soldario.thumbnaildownloader.model.ImageModel
import com.soldario.thumbnaildownloader.utility.AdsUtil
import com.soldario.thumbnaildownloader.utility.Constants
import com.soldario.thumbnaildownloader.utility.ImageUtil
import com.soldario.thumbnaildownloader.utility.Utility
import com.yalantis.ucrop.UCrop

import unnamed.BaseActivity

class RecentSearchActivity : BaseActivity(), RecentListAdapter.Callback {

    /**
     * True from a first back press until BackPressedResetRunnable clears it two seconds later.
     */
    var isDouble: Boolean = false
    /**
     * This same instance is handed to the adapter and later reassigned to adapter.list, so changes
     * made here are what the rows show.
     */
    val list: ArrayList<ImageModel> = ArrayList()
    /**
     * Stays -1 until clickOperation records a tapped position.
     */
    var selectedImage: Int = -1
    lateinit var adapter: RecentListAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initRecyclerview()
        findViewById<TextView>(R.id.txtNewSearch).setOnClickListener {
            prefHelper.setClickCount()
            startActivity(Intent(this, SearchActivity::class.java))
        }

        // Calls super.onBackPressed directly, which skips the double-press and ad flow in the
        // overridden onBackPressed.
        findViewById<ImageView>(R.id.imgBack).setOnClickListener { super.onBackPressed() }
    }


    override fun onStart() {
        super.onStart()
        
        // Clearing before reloading means that returning from another screen replaces the entries
        // instead of duplicating them. onCreate has already built the adapter by this point.
        list.clear()
        list.addAll(prefHelper.getList())
        notifyRecycler(list)
    }

    private fun initRecyclerview() {
        val recyclerview = findViewById<RecyclerView>(R.id.rclRecentSearch)
        adapter = RecentListAdapter(this, list)

        val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // With reverseLayout, position 0 is drawn at the bottom, so the stored list's last entry
        // appears at the top.
        linearLayoutManager.reverseLayout = true
        linearLayoutManager.stackFromEnd = true
        recyclerview.layoutManager = linearLayoutManager
        recyclerview.adapter = adapter
    }

    private fun notifyRecycler(list: ArrayList<ImageModel>) {
        adapter.list = list

        // Both branches still reach notifyDataSetChanged, so rows removed by a delete disappear
        // even when the list becomes empty.
        if (list.size > 0)
            hideEmptyView()
        else
            showEmptyView()
        adapter.notifyDataSetChanged()
    }

    private fun showEmptyView() {
        findViewById<TextView>(R.id.txtRecentSearch).visibility = View.GONE
        findViewById<LinearLayout>(R.id.lnrEmpty).visibility = View.VISIBLE
    }

    private fun hideEmptyView() {
        findViewById<TextView>(R.id.txtRecentSearch).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.lnrEmpty).visibility = View.GONE
    }


    /**
     * Every action records the tapped position in selectedImage; EDIT, CROP and DOWNLOAD do
     * nothing unless the row's image has loaded and onPermissionGranted() returns true.
     */
    override fun clickOperation(recentEnum: RecentEnum, imageModel: ImageModel, bitmap: Bitmap?, position: Int) {
        selectedImage = position
        // DELETE is exempt because it needs no pixels, and the bitmap!! calls below depend on this
        // early return.
        if (bitmap == null && recentEnum != RecentEnum.DELETE) return showMsg("Image not loaded.")
        when (recentEnum) {
            RecentEnum.EDIT -> {
                if (onPermissionGranted()) {
                    prefHelper.setClickCount()
                    startActivity(Intent(this, EditImageActivity::class.java).putExtra("url",
                        ImageUtil.bitmapToUri(bitmap!!).toString()))
                }
            }
            RecentEnum.CROP -> {
                if (onPermissionGranted()) {
                    prefHelper.setClickCount()
                    Utility.openCropper(this, bitmap!!)
                }
            }
            RecentEnum.DOWNLOAD -> {
                if (onPermissionGranted()) {
                    AdsUtil.loadIntertitalAds(this)
                    val path = ImageUtil.storeImageTosdCard(bitmap!!)
                    // storeImageTosdCard signals failure with an empty path; otherwise the saved
                    // path is shown.
                    showMsg(if (path == "") "Image not saved." else "Image Saved.\n" + path)
                }
            }
            RecentEnum.DELETE -> {
                AdsUtil.loadIntertitalAds(this)
                // Removes the first entry equal to imageModel. It is persisted before the refresh
                // so the next onStart reload does not bring it back.
                list.remove(imageModel)
                prefHelper.setList(list)
                notifyRecycler(list)
                showMsg("Deleted successfully!")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only successful results for CROP_REQUEST_CODE, the crops started by Utility.openCropper,
        // continue. The UCrop output URI is turned into a string and passed as "url".
        if (resultCode == Activity.RESULT_OK && requestCode == Constants.CROP_REQUEST_CODE) {

            val resultUri = "${data!!.extras!![UCrop.EXTRA_OUTPUT_URI]}"
            val intent = Intent(this, PreviewImageActivity::class.java).putExtra("url", resultUri)
            startActivity(intent)
        }
    }

    /**
     * A first press asks for an interstitial and closes the screen when its flow ends; a second
     * press within two seconds leaves at once.
     */
    override fun onBackPressed() {
        if (isDouble) return super.onBackPressed()
        isDouble = true
        Handler(Looper.getMainLooper()).postDelayed(BackPressedResetRunnable(this), 2000)
        AdsUtil.loadIntertitalAds(this, BackPressedCloseCallback(this))
    }

   
}
