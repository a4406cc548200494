/*
 * Searches for images on a web page and lists the ones found, so the user can edit, crop, delete
 * or save each one. A query typed by the user becomes an image search URL; when the activity is
 * opened from the web view, it gets a ready URL in its intent instead. searchImage sets the
 * LOADING state and starts a background thread that runs runnable, which fetches and parses the
 * page. The thread then goes back to the UI thread to fill the list shared with the adapter and to
 * set FOUND or NOT_FOUND. showFun turns that state into what the screen shows.
 */
package com.soldario.thumbnaildownloader.view.searchImage

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.soldario.thumbnaildownloader.R
import com.soldario.thumbnaildownloader.adapter.SearchImageAdapter
import com.soldario.thumbnaildownloader.editor.EditImageActivity
import com.soldario.thumbnaildownloader.model.ImageModel
import com.soldario.thumbnaildownloader.utility.AdsUtil
import com.soldario.thumbnaildownloader.utility.Constants
import com.soldario.thumbnaildownloader.utility.ImageUtil
import com.soldario.thumbnaildownloader.utility.Utility
import com.soldario.thumbnaildownloader.view.PreviewImageActivity
import com.yalantis.ucrop.UCrop

import java.net.URLEncoder

import org.jsoup.Jsoup

import unnamed.BaseActivity

class SearchImageActivity : BaseActivity(), View.OnClickListener, SearchImageAdapter.SearchItemClick {

    /**
     * Assigned in initRecyclerview; until then notifyRecycler does nothing.
     */
    var adapter: SearchImageAdapter? = null
    /**
     * Starts as OPEN and is changed only just before a call to showFun, which reads it to pick the
     * view.
     */
    private var type: FunEnum = FunEnum.OPEN

    enum class FunEnum {
        OPEN, LOADING, NOT_FOUND, FOUND
    }

    /**
     * The same instance is handed to the adapter, so adding or removing items here changes what
     * the RecyclerView shows once it is notified.
     */
    val list: ArrayList<String> = ArrayList()
    /**
     * Only onClick checks this; the adapter callbacks below run whatever its value.
     */
    public var isClick: Boolean = true
    /**
     * Written on the UI thread before the search thread starts and read by runnable on that
     * thread.
     */
    var url: String = ""

    companion object {
        val IS_FROM_WEBVIEW = "isFromWebview"
        val URL = "url"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_image)

        // This runs before initRecyclerview, so a search started here sets LOADING while the
        // adapter is still null. The later showFun call then draws that LOADING state. The
        // background result is posted with runOnUiThread, so it is applied only after onCreate
        // returns.
        getIntentData()

        initRecyclerview()

        showFun()

        initClick()
    }

    private fun getIntentData() {
        // When opened from the web view, the search box is hidden and the search starts at once on
        // the URL that was passed in.
        if (intent.getBooleanExtra(IS_FROM_WEBVIEW, false)) {
            url = intent.getStringExtra(URL);
            findViewById<ImageView>(R.id.imgWebsiteOpen).visibility = View.GONE
            findViewById<CardView>(R.id.crdSearch).visibility = View.GONE

            searchImage();
        }
    }


    private fun initRecyclerview() {
        findViewById<RecyclerView>(R.id.rcySearch).apply {
            layoutManager = LinearLayoutManager(this@SearchImageActivity, LinearLayoutManager.VERTICAL, false)
            // The first adapter here is the RecyclerView's property; also stores the same adapter
            // in this activity's field.
            adapter = SearchImageAdapter(this@SearchImageActivity, list).also { this@SearchImageActivity.adapter = it };
        }
    }

    private fun notifyRecycler() {
        adapter?.let {
            it.list = list
            it.notifyDataSetChanged()
        }
    }

    /**
     * Redraws the screen for the current type; every branch except FOUND clears list first, so
     * setting LOADING, NOT_FOUND or OPEN discards earlier results. Clicks stay off while LOADING.
     */
    fun showFun() {
        isClick = type != FunEnum.LOADING
        when (type) {
            FunEnum.OPEN -> openTypeView()
            FunEnum.LOADING -> loadingView()
            FunEnum.NOT_FOUND -> setNotFoundView()
            FunEnum.FOUND -> setFoundView()
        }
    }

    private fun setFoundView() {
        val view = findViewById<LottieAnimationView>(R.id.animationView);
        view.visibility = View.GONE;

        notifyRecycler()
    }

    private fun setNotFoundView() {
        val view = findViewById<LottieAnimationView>(R.id.animationView);
        view.visibility = View.VISIBLE;
        view.setAnimation("not_found.json");
        view.playAnimation();
        list.clear()

        notifyRecycler()
    }

    private fun loadingView() {
        val view = findViewById<LottieAnimationView>(R.id.animationView);

        view.visibility = View.VISIBLE;
        view.setAnimation("search.json");
        view.playAnimation();
        list.clear()

        notifyRecycler()
    }

    private fun openTypeView() {
        val view = findViewById<LottieAnimationView>(R.id.animationView);
        view.visibility = View.GONE;
        list.clear()

        notifyRecycler()
    }

    private fun initClick() {
        findViewById<ImageView>(R.id.imgBack).setOnClickListener(this);
        findViewById<ImageView>(R.id.imgWebsiteOpen).setOnClickListener(this);
        findViewById<ImageView>(R.id.imgClear).setOnClickListener(this);
        findViewById<Button>(R.id.btnSearch).setOnClickListener(this);
    }

    override fun onClick(view: View?) {

        // The click is counted before the isClick check, so clicks made while loading still count.
        prefHelper.setClickCount();

        if (!isClick) return;

        when (view?.id) {
            R.id.imgBack -> super.onBackPressed()

            R.id.imgWebsiteOpen -> openWebsiteActivity()

            R.id.imgClear -> imgClearFun()

            R.id.btnSearch -> {
                searchImage();
            }
        }
    }

    private fun searchImage() {
        // From the web view, url already holds the intent's value and is used as it is.
        if (!intent.getBooleanExtra(IS_FROM_WEBVIEW, false)) {
            val text = findViewById<EditText>(R.id.edtSearch).text.toString()
            // Blank input such as "   " only shows a message and returns, so no thread is started.
            if (text.trim().equals("")) return showMsg(getString(R.string.plsEnterText));
            // URLEncoder encodes spaces as plus signs, so "red car" becomes q=red+car.
            url = "https://www.google.com/search?tbm=isch&q=" + URLEncoder.encode(text, "UTF-8")
        }

        isClick = false
        type = FunEnum.LOADING
        showFun()
        // A new thread is started for each search; isClick stays false until showFun leaves
        // LOADING, which blocks a second search from the button.
        Thread(runnable).start();

    }

    /**
     * Empties the results but leaves type unchanged, so any not-found animation stays on screen.
     */
    private fun imgClearFun() {
        findViewById<EditText>(R.id.edtSearch).setText("")
        list.clear()

        notifyRecycler();
    }


    private fun openWebsiteActivity() {
        Intent(this, WebviewActivity::class.java).apply {
            startActivity(this)
        }
    }

    override fun onClickEdit(imageUrl: String, bitmap: Bitmap?, position: Int) {
        prefHelper.setClickCount()
        if (bitmap == null) return showMsg("Image not loaded.")
        prefHelper.addToList(ImageModel(imageUrl, imageUrl));
        // The bitmap is passed to the editor as a URI string from ImageUtil under the "url" key,
        // not as the original web address.
        startActivity(Intent(this, EditImageActivity::class.java).putExtra("url", ImageUtil.bitmapToUri(bitmap).toString()))
    }

    override fun onClickCrop(imageUrl: String, bitmap: Bitmap?, position: Int) {
        prefHelper.setClickCount()
        // Without permission or a loaded image the click is still counted, but the image is
        // neither recorded nor cropped.
        if (!onPermissionGranted()) return;
        if (bitmap == null) return showMsg("Image not loaded.")

        prefHelper.addToList(ImageModel(imageUrl, imageUrl));
        Utility.openCropper(this, bitmap);

    }

    /**
     * showFun redraws with the current type; under FOUND the list is kept, so only the removed row
     * disappears.
     */
    override fun onClickDelete(imageUrl: String, bitmap: Bitmap?, position: Int) {
        AdsUtil.loadIntertitalAds(this);
        list.removeAt(position)
        showFun()
    }

    override fun onClickDownload(imageUrl: String, bitmap: Bitmap?, position: Int) {

        if (!onPermissionGranted()) return;
        if (bitmap == null) return showMsg("Image not loaded.")

        prefHelper.addToList(ImageModel(imageUrl, imageUrl));
        AdsUtil.loadIntertitalAds(this);
        val path = ImageUtil.storeImageTosdCard(bitmap)
        // An empty path from storeImageTosdCard is taken to mean the image was not saved.
        showMsg(if (path == "") "Image not saved." else "Image Saved.\n" + path);
    }




    // Loads the page at url and collects image URLs of images larger than 50x50
    val runnable: Runnable = Runnable {

        // Filled only on the background thread and merged into list later on the UI thread, so the
        // shared list is never changed off the UI thread.
        val returnedURLS = ArrayList<String>();

        Log.i("LOADED_URL", url)

        // Runs on a background thread started by searchImage; network access on the main thread
        // would throw. A failed or timed-out request (12 seconds) finds no images, so NOT_FOUND is
        // shown below.
        val doc = try {
            Jsoup.connect(url)
                .ignoreContentType(true)
                .userAgent("Mozilla/5.0 (X11; Linux i686) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/35.0.1916.114 Safari/537.36")
                .timeout(12000)
                .followRedirects(true)
                .execute().parse();
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
        // A null document from a failed request gives an empty selection, so the loop below does
        // not run.
        val imageElement = doc?.select("img").orEmpty();
        for (element in imageElement) {
            System.out.println(element)
            val dataSrc = element.attr("data-src");
            // absUrl resolves the attribute against the page's base URI and gives an empty string
            // when it cannot make an absolute URL. data-src, read with attr, is kept exactly as
            // written.
            var dataSrcset = element.absUrl("data-srcset");
            // Strips the trailing " 2x" density marker, and the spaces around it, from the
            // data-srcset value so the remaining text can be used as a URL.
            dataSrcset = dataSrcset.trim().removeSuffix(" 2x").trim();


            val srcSet = element.absUrl("srcset");
            try {
                // Both attributes must parse and be over 50. For example, height="40" skips the
                // image, and a missing or non-numeric value throws and is caught. A matching image
                // can add up to three URLs.
                if (Integer.parseInt(element.attr("height")) > 50 && Integer.parseInt(element.attr("width")) > 50) {
                    if (dataSrc.trim() != "") {
                        returnedURLS.add(dataSrc);
                    }

                    if (dataSrcset.trim() != "") {
                        returnedURLS.add(dataSrcset);
                    }

                    if (srcSet.trim() != "") {
                        returnedURLS.add(srcSet);
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        }

        // The list and the views may only be touched on the UI thread, so the result is applied
        // there.
        runOnUiThread {
            try {
                if (returnedURLS.size > 0) {
                    list.addAll(returnedURLS);
                    type = FunEnum.FOUND;
                } else {
                    type = FunEnum.NOT_FOUND;
                }

                showFun();
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful crop result goes further; its output URI is opened in the preview
        // screen.
        if (resultCode == RESULT_OK && requestCode == Constants.CROP_REQUEST_CODE) {
            val resultUri = data!!.extras!!.get(UCrop.EXTRA_OUTPUT_URI);

            startActivity(Intent(this, PreviewImageActivity::class.java).putExtra("url", (resultUri.toString())))
        }
    }
}
