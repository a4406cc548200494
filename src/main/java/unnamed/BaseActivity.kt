/*
 * Base activity: onCreate starts the Mobile Ads SDK and creates and initialises a PrefHelper, so
 * subclasses must call super.onCreate before they use prefHelper. It also gives subclasses helpers
 * to hide the keyboard, show short toasts and request permissions.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.MobileAds
import com.soldario.thumbnaildownloader.utility.PrefHelper
import com.soldario.thumbnaildownloader.utility.Utility

open class BaseActivity: AppCompatActivity() {

     /**
      * Reading this before onCreate has run throws UninitializedPropertyAccessException.
      */
     lateinit var    prefHelper: PrefHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MobileAds.initialize(this@BaseActivity) {}
        prefHelper = PrefHelper()
        prefHelper.init(this)
    }

    protected fun hideKeyboard() {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // This first hide runs only while an editor is active; the call below always runs, with
        // HIDE_NOT_ALWAYS.
        if (inputMethodManager.isAcceptingText && inputMethodManager.isActive) {
            inputMethodManager.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
        }
        inputMethodManager.hideSoftInputFromWindow(
            currentFocus?.windowToken,
            InputMethodManager.HIDE_NOT_ALWAYS
        )
    }

    protected fun showMsg(msg: String) {
        Toast.makeText(this@BaseActivity, msg, Toast.LENGTH_SHORT).show()
    }

    protected fun onPermissionGranted(): Boolean {
       return Utility.requestAppPermissions(this)
    }


}
