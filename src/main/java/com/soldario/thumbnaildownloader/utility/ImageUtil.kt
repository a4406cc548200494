/*
 * Moves images between Bitmap, file and Uri forms on shared external storage. Written files are
 * named after the current time in milliseconds, so each call normally gets a new name. A second
 * call in the same millisecond deletes and recreates that file. The writers encode PNG at quality
 * 100 and report failure with an empty path or Uri.EMPTY rather than by throwing, while the
 * readers go through the content resolver and can throw.
 */
package com.soldario.thumbnaildownloader.utility

import android.annotation.SuppressLint
import android.app.Activity
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class ImageUtil {
    companion object {
        val FOLDER_NAME = "/ThumbnailDownloader/"


        /**
         * Writes the bitmap into the ThumbnailDownloader folder and returns the absolute path; at
         * time 12345 that is .../ThumbnailDownloader/12345.png. On any error it returns an empty
         * string, and a file whose write failed is deleted.
         */
        fun storeImageTosdCard(processedBitmap: Bitmap): String {
            val image_name = System.currentTimeMillis().toString() + ".png"
            try {
                val root = Environment.getExternalStorageDirectory().absolutePath + FOLDER_NAME
                val myDir = File(root)
                myDir.mkdirs()
                val file = File(myDir, image_name)
                if (file.exists()) {
                    file.delete()
                    file.createNewFile()
                } else {
                    file.createNewFile()
                }
                try {
                    FileOutputStream(file).use { out ->
                        processedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                        out.flush()
                    }
                    println("size ===>>> " + (file.length() / 1024))
                    println("file.length() ===>>> " + (file.length()))
                    return file.absolutePath
                } catch (e: Exception) {
                    e.printStackTrace()
                    file.delete()
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

            return ""
        }

        @SuppressLint("NewApi")
        fun getRealPathFromURI(context: Activity, contentUri: Uri): String {
            val cursor: Cursor =
                context.managedQuery(contentUri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)
            val column_index: Int = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()
            return cursor.getString(column_index)
        }

        /**
         * Creates an empty .jpg in the storage root and returns its file Uri. If creation throws
         * IOException, the error is only logged and the Uri is still returned.
         */
        fun tempFile(): Uri {
            val image_name = System.currentTimeMillis().toString() + ".jpg"


            val f = File(Environment.getExternalStorageDirectory(), image_name)
            if (f.exists()) {
                f.delete()
            }
            val photoFile = File(Environment.getExternalStorageDirectory(), image_name)
            try {
                if (photoFile.exists()) {
                    photoFile.delete()
                }
                photoFile.createNewFile()
            } catch (e: IOException) {
                Log.e("io", e.message)
            }

            return Uri.fromFile(photoFile)
        }

        /**
         * Follows the same steps as storeImageTosdCard, but writes to the storage root under a
         * .tmp name even though the content is PNG. It returns Uri.EMPTY on failure and leaves a
         * partly written file in place.
         */
        fun bitmapToUri(processedBitmap: Bitmap): Uri {
            val image_name = System.currentTimeMillis().toString() + ".tmp"
            var returnUri = Uri.EMPTY
            try {
                val root = Environment.getExternalStorageDirectory().absolutePath;
                val myDir = File(root);
                myDir.mkdirs();
                val file = File(myDir, image_name);
                if (file.exists()) {
                    file.delete();
                    file.createNewFile();
                } else {
                    file.createNewFile();
                }
                try {
                    FileOutputStream(file).use { out ->
                        processedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                    }
                    println("size ===>>> " + (file.length() / 1024))
                    println("file.length() ===>>> " + (file.length()))
                    returnUri = Uri.fromFile(file)

                } catch (e: Exception) {
                    e.printStackTrace();
                }

            } catch (e: Exception) {
                e.printStackTrace();
            }

            return returnUri
        }

        /**
         * Decodes the full image through the content resolver and passes any IOException to the
         * caller.
         */
        @Throws(IOException::class)
        fun uriToBitmap(activity: Activity, uri: Uri): Bitmap {
            return MediaStore.Images.Media.getBitmap(activity.contentResolver, uri)
        }
    }
}
