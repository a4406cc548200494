/*
 * Hosts an image editor. The image named by the "url" extra is fetched as a bitmap through Glide
 * and shown in a PhotoEditorView, and a horizontal tool strip sends each Editor value to a
 * PhotoEditor action or a dialog. Tapping the tick writes the edited canvas to a timestamped PNG
 * in external storage and opens PreviewImageActivity on it. An OK result from that preview closes
 * this screen, and an OK result from the cropper reloads the cropped image through the same Glide
 * path. The isClick flag blocks both header buttons while a save runs.
 */
package com.soldario.thumbnaildownloader.editor

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.ImageView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.ads.AdView
import com.soldario.thumbnaildownloader.R
import com.soldario.thumbnaildownloader.utility.AdsUtil
import com.soldario.thumbnaildownloader.utility.Constants
import com.soldario.thumbnaildownloader.utility.Utility
import com.soldario.thumbnaildownloader.view.PreviewImageActivity
import com.yalantis.ucrop.UCrop

import ja.burhanrashid52.photoeditor.PhotoEditor
import ja.burhanrashid52.photoeditor.PhotoEditorView
import ja.burhanrashid52.photoeditor.SaveSettings

import java.io.File
import java.io.IOException

import unnamed.BaseActivity

class EditImageActivity : BaseActivity(), View.OnClickListener, EditorToolAdapter.Callback {

    /**
     * Last bitmap delivered by Glide. It stays null until the first load finishes, and openCrop
     * refuses to crop while it is null.
     */
    var bitmap: Bitmap? = null


    lateinit var propertiesBSFragment: PropertiesBSFragment


    lateinit var emojiBSFragment: EmojiBSFragment


    lateinit var textEditorDialogFragment: TextEditorDialogFragment


    lateinit var photoEditorView: PhotoEditorView


    lateinit var photoEditor: PhotoEditor
    /**
     * Set to true just before saveAsFile and reset in both save callbacks, so onClick ignores taps
     * while the save runs.
     */
    var isClick: Boolean = false
    /**
     * Taken from the "url" extra in onCreate, where the !! throws if the extra is missing.
     */
    var url: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_image)
        AdsUtil.loadBannerAds(this, findViewById<AdView>(R.id.adView))
        AdsUtil.loadBannerAds(this, findViewById<AdView>(R.id.adView1))
        // initView has to run before loadImage, because the Glide callback writes into
        // photoEditorView.
        initView()
        initClick()
        initRecycler()
        url = intent.getStringExtra("url")!!
        loadImage(url)
    }

    private fun initView() {
        photoEditorView = findViewById(R.id.photoEditorView)
        photoEditor = PhotoEditor.Builder(this, photoEditorView)
                .setPinchTextScalable(true)
                .build()

        // Each dialog fragment is created once and reused; every open* call sets its listener
        // again before showing it.
        textEditorDialogFragment = TextEditorDialogFragment()
        emojiBSFragment = EmojiBSFragment()
        propertiesBSFragment = PropertiesBSFragment()
    }

    private fun initClick() {
        findViewById<ImageView>(R.id.imgCross).setOnClickListener(this)
        findViewById<ImageView>(R.id.imgTick).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Ignore clicks while a save is in progress
        if (isClick)
            return
        when (v?.id) {
            R.id.imgCross -> {
                prefHelper.setClickCount()
                super.onBackPressed()
            }
            R.id.imgTick -> {
                prefHelper.setClickCount()
                // Without the storage permission the tap is dropped and isClick stays false, so
                // the button stays usable.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
                    return
                }
                isClick = true
                val directory = File(Environment.getExternalStorageDirectory().absolutePath + "/.kfkdjk/")
                // The name is the current epoch time in milliseconds plus ".png", so saves made in
                // different milliseconds get different names.
                val fileName = System.currentTimeMillis().toString() + ".png"
                val path = directory.absolutePath + "/" + fileName

                val file = File(path)
                // mkdirs creates every missing folder along the path, including one at the file's
                // own path. The exists/delete step below removes that empty folder so that
                // createNewFile can make the file.
                file.mkdirs()

                try {
                    if (file.exists())
                        file.delete()
                    file.createNewFile()
                } catch (e: IOException) {
                    // Errors here are only logged, and the save below still runs.
                    e.printStackTrace()
                }


                // With clear views disabled, the added text, emoji and strokes stay on the canvas
                // after the save. With transparency enabled, transparent areas stay transparent in
                // the PNG.
                val saveSettings = SaveSettings.Builder()
                        .setClearViewsEnabled(false)
                        .setTransparencyEnabled(true)
                        .build()

                photoEditor.saveAsFile(file.absolutePath, saveSettings, object : PhotoEditor.OnSaveListener {
                    override fun onFailure(exception: Exception) {
                        isClick = false
                        showMsg(exception.message.toString())
                    }

                    override fun onSuccess(imagePath: String) {
                        isClick = false
                        // The preview is started for a result so that an OK reply, handled in
                        // onActivityResult, also closes this editor.
                        startActivityForResult(
                                Intent(this@EditImageActivity, PreviewImageActivity::class.java)
                                        .putExtra("url", imagePath)
                                , Constants.PREVIEW_CODE)
                    }
                })
            }
        }
    }

    private fun initRecycler() {
        val recyclerView = findViewById<RecyclerView>(R.id.rclEditorTool)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.adapter = EditorToolAdapter(this, getEditorTool())
    }

    private fun loadImage(url: String) {
        // CustomTarget hands over the decoded Bitmap instead of binding it to a view, so the
        // editor source and the bitmap field receive the same instance.
        Glide.with(this).asBitmap().load(url).into(object : CustomTarget<Bitmap>() {
            override fun onLoadCleared(placeholder: Drawable?) {

            }

            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                photoEditorView.source.setImageBitmap(resource)
                bitmap = resource
            }

        })
    }

    private fun openErasor() {
        prefHelper.setClickCount()
        photoEditor.brushEraser()
    }

    private fun openRedo() {
        prefHelper.setClickCount()
        photoEditor.redo()
    }

    private fun openUndo() {
        prefHelper.setClickCount()
        photoEditor.undo()
    }

    private fun openCrop() {
        prefHelper.setClickCount()
        if (bitmap != null)
            // Cropping uses the last loaded bitmap, so tapping crop before Glide finishes shows a
            // message instead.
            Utility.openCropper(this, bitmap!!)
        else
            showMsg("Image not loaded.")
    }

    private fun openText() {
        prefHelper.setClickCount()
        // The listener is replaced on each open, and every onDone adds its text and colour to the
        // canvas.
        textEditorDialogFragment.setOnTextEditorListener(object : TextEditorDialogFragment.TextEditor {
            override fun onDone(inputText: String, colorCode: Int) {
                photoEditor.addText(inputText, colorCode)
            }
        })
        textEditorDialogFragment.show(supportFragmentManager, "text_dialog")
    }

    private fun openEmoji() {
        prefHelper.setClickCount()
        emojiBSFragment.setEmojiListener(object : EmojiBSFragment.EmojiListener {
            override fun onEmojiClick(emojiUnicode: String) {
                photoEditor.addEmoji(emojiUnicode)
            }
        })
        emojiBSFragment.show(supportFragmentManager, "emoji_dialog")
    }

    private fun openBrush() {
        prefHelper.setClickCount()
        // Brush mode is switched on before the properties sheet appears. The sheet's callbacks
        // then set the colour, opacity and size of later strokes.
        photoEditor.setBrushDrawingMode(true)
        propertiesBSFragment.setPropertiesChangeListener(object : PropertiesBSFragment.Properties {

            override fun onColorChanged(colorCode: Int) {
                photoEditor.brushColor = colorCode
            }

            override fun onOpacityChanged(opacity: Int) {
                photoEditor.setOpacity(opacity)
            }

            override fun onBrushSizeChanged(brushSize: Int) {
                photoEditor.brushSize = brushSize.toFloat()
            }

        })
        propertiesBSFragment.show(supportFragmentManager, "show_brush")
    }


    /**
     * The order here is the order of the tool strip. Each drawable lookup is forced with !!, so a
     * missing resource throws.
     */
    private fun getEditorTool(): ArrayList<EditorToolModel> {
        val list = ArrayList<EditorToolModel>()
        list.add(EditorToolModel(ContextCompat.getDrawable(this, R.drawable.brush)!!, Editor.BRUSH))
        list.add(EditorToolModel(ContextCompat.getDrawable(this, R.drawable.text)!!, Editor.TEXT))
        list.add(EditorToolModel(ContextCompat.getDrawable(this, R.drawable.ic_crop)!!, Editor.CROP))
        list.add(EditorToolModel(ContextCompat.getDrawable(this, R.drawable.ic_emoji)!!, Editor.EMOJI))
        list.add(EditorToolModel(ContextCompat.getDrawable(this, R.drawable.ic_erasor)!!, Editor.ERASOR))
        list.add(EditorToolModel(ContextCompat.getDrawable(this, R.drawable.ic_undo)!!, Editor.UNDO))
        list.add(EditorToolModel(ContextCompat.getDrawable(this, R.drawable.ic_redo)!!, Editor.REDO))
        return list
    }

    /**
     * EditorToolAdapter calls this with the tapped model, and the when covers all seven Editor
     * values.
     */
    override fun callback(mod: EditorToolModel) {
        when (mod.type) {
            Editor.BRUSH -> {
                openBrush()
            }
            Editor.TEXT -> {
                openText()
            }
            Editor.CROP -> {
                openCrop()
            }
            Editor.EMOJI -> {
                openEmoji()
            }
            Editor.ERASOR -> {
                openErasor()
            }
            Editor.UNDO -> {
                openUndo()
            }
            Editor.REDO -> {
                openRedo()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constants.PREVIEW_CODE) {
                // An OK result from the preview closes the editor as well.
                super.onBackPressed()
            }
            if (requestCode == Constants.CROP_REQUEST_CODE) {
                val bundle = data!!.extras
                // String concatenation turns the Uri extra into text for Glide. loadImage then
                // replaces both the shown image and the bitmap field with the cropped one.
                val url = "" + bundle!!.get(UCrop.EXTRA_OUTPUT_URI)
                loadImage(url)
            }
        }
    }

}
