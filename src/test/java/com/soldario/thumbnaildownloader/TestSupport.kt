package com.soldario.thumbnaildownloader

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.AsyncTask
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertNotSame
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ThreadPoolExecutor
import javax.imageio.ImageIO

/** Clicks the view of that id on the activity and returns the intent it started, if any. */
fun Activity.tap(id: Int): Intent? {
    // Idling runs any work that the click posted to the main thread.
    findViewById<View>(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    // nextStartedActivity removes the intent it returns, so each tap sees only its own intent, or
    // null if it started none.
    return shadowOf(this).nextStartedActivity
}

/** Runs the main looper until the condition holds, while background work (fetches, Glide) goes on. */
fun waitUntil(condition: () -> Boolean) {
    // This is a wall-clock limit of 15 s, after which check throws IllegalStateException("timed
    // out").
    val end = System.currentTimeMillis() + 15000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // The sleep gives background threads time to run, and idleFor then runs any main-thread
        // posts that are due within 20 ms.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
    // This final idle delivers whatever was posted by the step that made the condition true.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Does the action, then waits until the AsyncTask it started has run and delivered its result. */
fun afterAsyncTask(action: () -> Unit) {
    val pool = AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor
    // The count is read before the action, so only tasks that finish afterwards count as done.
    val done = pool.completedTaskCount
    action()
    // onPostExecute is posted to the main looper, and waitUntil's final idle delivers it.
    waitUntil { pool.completedTaskCount > done }
}

/** Scrolls the list to that row and returns the row's view once it is laid out. */
fun RecyclerView.rowAt(position: Int): View {
    scrollToPosition(position)
    waitUntil { findViewHolderForAdapterPosition(position) != null }
    return findViewHolderForAdapterPosition(position)!!.itemView
}

/** Scrolls the list to that row and returns the row's view once Glide has loaded its image. */
fun RecyclerView.loadedRow(position: Int): View {
    val row = rowAt(position)
    waitUntil { row.findViewById<ImageView>(R.id.imgImage).loaded() }
    return row
}

/**
 * Loads row 1's image into a holder, then binds it to row 0 and at once back to row 1, as a fast
 * scroll does; once another holder has row 0's image, the first must still show row 1's.
 */
fun <VH : RecyclerView.ViewHolder> RecyclerView.Adapter<VH>.rebindDropsTheEarlierLoad(parent: RecyclerView) {
    // Both holders use view type 0.
    val (holder, other) = List(2) { createViewHolder(parent, 0) }
    fun VH.image() = itemView.findViewById<ImageView>(R.id.imgImage)
    bindViewHolder(holder, 1)
    waitUntil { holder.image().loaded() }
    bindViewHolder(holder, 0)
    bindViewHolder(holder, 1)
    bindViewHolder(other, 0)
    waitUntil { other.image().loaded() }
    assertNotSame((other.image().drawable as BitmapDrawable).bitmap, (holder.image().drawable as BitmapDrawable).bitmap)
}

/** True once Glide has put a loaded image (not the layout's placeholder) into the view. */
fun ImageView.loaded() = (drawable as? BitmapDrawable)?.bitmap?.width == 120

fun grantStorage() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

/**
 * The default width of 120 is what loaded() checks, so an image meant to count as loaded must keep
 * that width.
 */
fun png(width: Int = 120, height: Int = 90): ByteArray {
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until width) for (y in 0 until height) image.setRGB(x, y, 0x3366CC + x)
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

/**
 * A page server on loopback: each path answers with its body, where {base} stands for the server's
 * address; paths ending in .png answer with an image.
 */
class Pages(private val pages: Map<String, String>) : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port, which url() reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = if (path.endsWith(".png")) png() else pages[path]?.replace("{base}", url(""))?.toByteArray()
            exchange.responseHeaders.add("Content-Type", if (path.endsWith(".png")) "image/png" else "text/html")
            // A length of -1 sends no body, which is used for the 404 answer to an unknown path.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }

    fun url(path: String): String = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}
