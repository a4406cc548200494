/*
 * Drives the edit, crop and preview screens under Robolectric against Pages, whose /page offers
 * thumb.png as its og:image. Most tests reach the editor or crop screen from a finished link
 * search built by searched(). They then follow each started intent by building that activity and
 * feeding results back through shadowOf. Later loads are awaited with waitUntil on bitmaps, views
 * or finishing flags. Pages and Glide are torn down after each test so pages and image loads don't
 * carry into the next.
 */
package com.soldario.thumbnaildownloader

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.soldario.thumbnaildownloader.editor.EditImageActivity
import com.soldario.thumbnaildownloader.utility.Constants
import com.soldario.thumbnaildownloader.view.PreviewImageActivity
import com.soldario.thumbnaildownloader.view.RecentSearchActivity
import com.soldario.thumbnaildownloader.view.SearchActivity
import com.soldario.thumbnaildownloader.view.searchImage.SearchImageActivity
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import com.yalantis.ucrop.model.AspectRatio
import com.yalantis.ucrop.view.GestureCropImageView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditCropPreviewTest {
    private val pages = Pages(mapOf("/page" to "<meta property=\"og:image\" content=\"{base}/thumb.png\">"))

    @After
    fun tearDown() {
        pages.close()
        Glide.tearDown()
    }

    /** A link search with its image loaded, as a user reaches it, storage permission granted. */
    private fun searched() = Robolectric.buildActivity(SearchActivity::class.java).setup().get().apply {
        findViewById<EditText>(R.id.edtSearch).setText(pages.url("/page"))
        // The search tap runs inside afterAsyncTask and the wait on bitmap follows, so the
        // returned screen already holds its thumbnail.
        afterAsyncTask { tap(R.id.btnSearch) }
        waitUntil { bitmap != null }
        // Permission is granted only after the search, so tests that save find storage writable.
        grantStorage()
    }

    /**
     * Collects the text of every TextView under a view, depth first; this is how the tests see
     * text and emoji placed on the photo.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun EditImageActivity.sheet(tag: String) =
        (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()

    private fun EditImageActivity.tool(position: Int): ImageView =
        findViewById<RecyclerView>(R.id.rclEditorTool).rowAt(position).findViewById(R.id.imgIcon)

    private fun EditImageActivity.useTool(position: Int) {
        tool(position).performClick()
        // Waits until the tool icon's background has a non-transparent pixel at (24, 24), which
        // these tests treat as the tool being selected.
        waitUntil { tool(position).background.let { it is BitmapDrawable && it.bitmap.getPixel(24, 24) != 0 } }
    }

    @Test
    fun editorToolsReachThePhotoEditorAndTheTickSavesToPreview() {
        val edit = searched().tap(R.id.lnrEdit)!!
        assertEquals(EditImageActivity::class.java.name, edit.component!!.className)
        val editor = Robolectric.buildActivity(EditImageActivity::class.java, edit).setup().get()
        waitUntil { editor.bitmap != null }
        assertEquals(editor.bitmap, (editor.photoEditorView.source.drawable as BitmapDrawable).bitmap)

        editor.useTool(0)
        val brush = editor.sheet("show_brush")
        // Swatch index 2 must give #E53935, and sbSize 30 must reach brushSize as 30f; the opacity
        // move is not checked.
        brush.findViewById<LinearLayout>(R.id.lnrColors).getChildAt(2).performClick()
        brush.findViewById<SeekBar>(R.id.sbOpacity).progress = 40
        brush.findViewById<SeekBar>(R.id.sbSize).progress = 30
        assertEquals(Color.parseColor("#E53935"), editor.photoEditor.brushColor)
        assertEquals(30f, editor.photoEditor.brushSize)
        // Choosing the brush turns drawing mode on, while the text tool's icon at position 1 stays
        // unselected.
        assertTrue(editor.photoEditor.brushDrawableMode!!)
        assertTrue(editor.tool(1).background.let { it is BitmapDrawable && it.bitmap.getPixel(24, 24) == 0 })

        editor.useTool(1)
        val text = editor.sheet("text_dialog")
        text.findViewById<EditText>(R.id.edtText).setText("Hello")
        text.findViewById<LinearLayout>(R.id.lnrColors).getChildAt(6).performClick()
        text.findViewById<View>(R.id.txtDone).performClick()
        // Done in the text dialog places a view carrying Hello on the photo, which texts() finds.
        waitUntil { "Hello" in texts(editor.photoEditorView) }

        editor.useTool(3)
        val emoji = editor.sheet("emoji_dialog").findViewById<GridView>(R.id.gvEmoji)
        emoji.performItemClick(null, 0, 0)
        // Emoji index 0 of R.array.emoji is tapped, and that same string must appear on the photo.
        waitUntil { editor.resources.getStringArray(R.array.emoji)[0] in texts(editor.photoEditorView) }

        // Two presses of tool 5 take Hello off the photo and one press of tool 6 puts it back;
        // tool 4 is pressed last, before saving.
        editor.useTool(5)
        editor.useTool(5)
        assertTrue("Hello" !in texts(editor.photoEditorView))
        editor.useTool(6)
        assertTrue("Hello" in texts(editor.photoEditorView))
        editor.useTool(4)

        editor.tap(R.id.imgTick)
        // Saving doesn't finish at once, so the test waits for the preview to be started for a
        // result before reading it.
        waitUntil { shadowOf(editor).peekNextStartedActivity() != null }
        val preview = shadowOf(editor).nextStartedActivityForResult
        assertEquals(PreviewImageActivity::class.java.name, preview.intent.component!!.className)
        val saved = File(preview.intent.getStringExtra("url")!!)
        // The edited image goes to the editor's own dot-named folder under external storage, not
        // to the ThumbnailDownloader folder.
        assertEquals(File(Environment.getExternalStorageDirectory(), ".kfkdjk"), saved.parentFile)
        assertTrue(saved.length() > 0)
        shadowOf(editor).receiveResult(preview.intent, Activity.RESULT_OK, Intent())
        assertTrue(editor.isFinishing)
    }

    @Test
    fun tickWithoutWritePermissionDoesNothing() {
        val editor = Robolectric.buildActivity(EditImageActivity::class.java,
            Intent().putExtra("url", pages.url("/thumb.png"))).setup().get()
        // Without grantStorage, the tick must start nothing.
        editor.tap(R.id.imgTick)
        Thread.sleep(300)
        // The sleep and a trivially true waitUntil give a late start time to show before the
        // check.
        waitUntil { true }
        assertNull(shadowOf(editor).nextStartedActivity)
    }

    @Test
    fun previewSavesTheImageAndReturnsOkOrGoesBack() {
        grantStorage()
        val intent = Intent().putExtra("url", pages.url("/thumb.png"))
        val preview = Robolectric.buildActivity(PreviewImageActivity::class.java, intent).setup().get()
        waitUntil { preview.bitmap != null }
        assertTrue(preview.findViewById<ImageView>(R.id.imgImage).loaded())
        preview.tap(R.id.lnrDownload)
        // The preview's toast reads "Image saved. \n" plus the path, worded unlike the search
        // screens' toast, so its own prefix is stripped to get the file.
        val saved = File(ShadowToast.getTextOfLatestToast().toString().removePrefix("Image saved. \n"))
        assertEquals(File(Environment.getExternalStorageDirectory(), "ThumbnailDownloader"), saved.parentFile)
        assertTrue(saved.length() > 0)
        // Download sets RESULT_OK and finishes, and that OK result is what lets the editor finish
        // in turn.
        assertEquals(Activity.RESULT_OK, shadowOf(preview).resultCode)
        assertTrue(preview.isFinishing)
        val other = Robolectric.buildActivity(PreviewImageActivity::class.java, intent).setup().get()
        other.tap(R.id.imgCross)
        assertTrue(other.isFinishing)
    }

    @Test
    fun cropOpensUCropWhoseResultOpensPreviewOrReloadsTheEditor() {
        val search = searched()
        val crop = search.tap(R.id.lnrCrop)!!
        assertEquals(UCropActivity::class.java.name, crop.component!!.className)
        // The crop intent offers four aspect ratios and names the output file the crop must write.
        assertEquals(4, crop.getParcelableArrayListExtra<AspectRatio>(UCrop.Options.EXTRA_ASPECT_RATIO_OPTIONS)!!.size)
        val output = crop.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)!!
        val ucrop = Robolectric.buildActivity(UCropActivity::class.java, crop).setup().get()
        // Cropping needs the image in place, so the test waits for the crop view's drawable before
        // pressing the crop menu item.
        waitUntil { (ucrop.findViewById(com.yalantis.ucrop.R.id.image_view_crop) as GestureCropImageView).drawable != null }
        ucrop.onOptionsItemSelected(RoboMenuItem(com.yalantis.ucrop.R.id.menu_crop))
        waitUntil { ucrop.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(ucrop).resultCode)
        val result = shadowOf(ucrop).resultIntent
        assertEquals(output, UCrop.getOutput(result))
        // UCrop reports OK with the same output URI the request named, and the file at that path
        // is non-empty.
        assertTrue(File(output.path!!).length() > 0)

        // receiveResult answers the request the search screen made itself; the screen then opens
        // the preview with the crop's URI as the url extra.
        shadowOf(search).receiveResult(crop, Activity.RESULT_OK, result)
        val preview = shadowOf(search).nextStartedActivity
        assertEquals(PreviewImageActivity::class.java.name, preview.component!!.className)
        assertEquals(output.toString(), preview.getStringExtra("url"))

        for (screen in listOf(RecentSearchActivity::class.java, SearchImageActivity::class.java)) {
            val other = Robolectric.buildActivity(screen).setup().get()
            // These screens did not start this crop, so onActivityResult is called directly with
            // CROP_REQUEST_CODE; each must still open a preview of the cropped file.
            shadowOf(other).callOnActivityResult(Constants.CROP_REQUEST_CODE, Activity.RESULT_OK, result)
            assertEquals(output.toString(), shadowOf(other).nextStartedActivity.getStringExtra("url"))
        }

        val editor = Robolectric.buildActivity(EditImageActivity::class.java,
            Intent().putExtra("url", pages.url("/thumb.png"))).setup().get()
        waitUntil { editor.bitmap != null }
        // Clearing the bitmap first makes the next wait prove that the crop result reloaded the
        // editor with the cropped image.
        editor.bitmap = null
        shadowOf(editor).callOnActivityResult(Constants.CROP_REQUEST_CODE, Activity.RESULT_OK, result)
        waitUntil { editor.bitmap != null }
        assertEquals(editor.bitmap, (editor.photoEditorView.source.drawable as BitmapDrawable).bitmap)
    }
}
