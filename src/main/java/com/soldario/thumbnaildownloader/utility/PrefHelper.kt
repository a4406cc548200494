/*
 * Keeps a JSON list of ImageModel items and a click counter in SharefPref. init must be called
 * before anything else, because both fields are lateinit. Each list change reads the whole list,
 * edits it in memory and writes it back, so no list is cached between calls.
 */
package com.soldario.thumbnaildownloader.utility

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.soldario.thumbnaildownloader.model.ImageModel

class PrefHelper {

    lateinit var sharefPref: SharefPref
    lateinit var context: Context

    fun init(context: Context) {
        sharefPref = SharefPref()
        sharefPref.init(context)
        this.context = context
    }

    fun getList(): ArrayList<ImageModel> {
        var objectlist = arrayListOf<ImageModel>()
        val list: String =
            sharefPref.getString(SharefPref.ShareField.RECENT_SEARCH.toString(), "")
        // A blank or missing value gives an empty list, which matches how setList stores an empty
        // list.
        if (!list.trim().equals("")) {
            val jsonConverter = Gson()
            val objectType = object : TypeToken<ArrayList<ImageModel>>() {}.type
            objectlist = jsonConverter.fromJson<ArrayList<ImageModel>>(
                list,
                objectType
            )
        }
        return objectlist
    }

    fun addToList(imageModel: ImageModel) {
        val arrayList: ArrayList<ImageModel> = getList()
        arrayList.add(imageModel)
        setList(arrayList)

    }

    fun removeToList(imageModel: ImageModel) {
        val arrayList: ArrayList<ImageModel> = getList()
        // Removes only the first element equal to the given model under ImageModel's equals. If
        // none matches, the list is written back unchanged.
        arrayList.remove(imageModel)
        setList(arrayList)

    }

    fun setList(list: ArrayList<ImageModel>) {
        if (list.size > 0) {
            val jsonConverter = Gson()
            val objectType = object : TypeToken<ArrayList<ImageModel>>() {}.rawType
            val json = jsonConverter.toJson(list, objectType)
            sharefPref.putString(SharefPref.ShareField.RECENT_SEARCH.toString(), json)
        } else {
            sharefPref.putString(SharefPref.ShareField.RECENT_SEARCH.toString(), "")
        }
    }

    // Shows an interstitial once enough clicks are counted, then resets the counter.
    fun setClickCount() {
        // With ADS_SHOW_POSITION at 5, five calls raise the stored count from 0 to 5. The sixth
        // call loads the ad and resets the count to 0, so an ad follows every sixth call.
        if (getClickCount() >= Constants.ADS_SHOW_POSITION) {
            AdsUtil.loadIntertitalAds(context)
            sharefPref.putInt(SharefPref.ShareField.CLICK_COUNT.toString(), 0)
        } else {
            sharefPref.putInt(
                SharefPref.ShareField.CLICK_COUNT.toString(),
                getClickCount() + 1
            )
        }
    }

    fun getClickCount(): Int {
        return sharefPref.getInt(SharefPref.ShareField.CLICK_COUNT.toString(), 0)
    }
}
