/*
 * Holds stateless static helpers for the screens: a runtime storage-permission request, a uCrop
 * launcher with preset aspect ratios, a dp-to-pixel conversion, a connectivity check and a URL
 * extractor. None of them share state. The permission request and the cropper answer
 * asynchronously: the permission result comes back through the activity's
 * onRequestPermissionsResult under Constants.READ_AND_WRITE_PERMISSION, and the cropped image
 * comes back through onActivityResult under Constants.CROP_REQUEST_CODE.
 */
package com.soldario.thumbnaildownloader.utility

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.os.Build
import android.util.DisplayMetrics
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import com.yalantis.ucrop.model.AspectRatio
import java.util.regex.Pattern

class Utility {

    companion object {

        /** Call this method for Permission */
        fun requestAppPermissions(activity: Activity): Boolean {

            // Below API 21 the checks are skipped and storage access is treated as granted.
            if (Build.VERSION.SDK_INT < 21) {
                return true
            }

            // Returns true only when both permissions are already held. Otherwise it shows the
            // system dialog and returns false at once, so the caller must wait for the permission
            // callback before touching storage.
            return if (hasReadPermissions(activity) && hasWritePermissions(activity)) {
                true
            } else {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    ), Constants.READ_AND_WRITE_PERMISSION
                )
                false
            }
        }

        private fun hasReadPermissions(baseContext: Activity): Boolean {

            return ContextCompat.checkSelfPermission(
                baseContext,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }

        private fun hasWritePermissions(baseContext: Activity): Boolean {

            return ContextCompat.checkSelfPermission(
                baseContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }

        /**
         * Starts uCrop's activity directly rather than through its builder, passing the source and
         * destination URIs as extras.
         */
        fun openCropper(context: Activity,bitmap:Bitmap) {

            val intent = Intent(context, UCropActivity::class.java)
            intent.putExtra(UCrop.EXTRA_INPUT_URI, ImageUtil.bitmapToUri(bitmap))
            intent.putExtra(UCrop.EXTRA_OUTPUT_URI, ImageUtil.tempFile())

            //set aspectRatio
            val alAspectRatio: ArrayList<AspectRatio> = ArrayList()
            // Titles are left empty, and each pair is width then height, so 16F, 9F offers a 16:9
            // frame.
            alAspectRatio.add(AspectRatio("", 1F, 1F))
            alAspectRatio.add(AspectRatio("", 3F, 4F))
            alAspectRatio.add(AspectRatio("", 3F, 2F))
            alAspectRatio.add(AspectRatio("", 16F, 9F))

            intent.putParcelableArrayListExtra(UCrop.Options.EXTRA_ASPECT_RATIO_OPTIONS, alAspectRatio)
            context.startActivityForResult(intent, Constants.CROP_REQUEST_CODE)
        }

        fun convertDpToPixel(dp: Float, context: Context): Int {
            val resources = context.resources
            val metrics = resources.displayMetrics
            // Scales by density relative to the 160 dpi baseline. For example, 8 dp at 480 dpi
            // gives 8 × (480 / 160) = 24 px, while 1.5 dp at 240 dpi gives 2.25, which toInt
            // truncates to 2.
            val px = dp * (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
            return px.toInt()
        }

        fun isNetworkAvailable(context: Context): Boolean {

            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // activeNetworkInfo is null when there is no default network, so the result is true
            // only when a network exists and reports that it is connected.
            val activeNetwork = connectivityManager.activeNetworkInfo

            return activeNetwork != null && activeNetwork.isConnected
        }

        fun pullLinks(text: String?): ArrayList<String> {
            val links: ArrayList<String> = ArrayList()
            val regex = ("\\(?\\b(https?://|www[.]|ftp://)[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]")
            val p = Pattern.compile(regex)
            val m = p.matcher(text)
            while (m.find()) {
                var urlStr = m.group()
                if (urlStr.startsWith("(") && urlStr.endsWith(")")) {
                    urlStr = urlStr.substring(1, urlStr.length - 1)
                }
                links.add(urlStr)
            }

            return links
        }
    }
}
