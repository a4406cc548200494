/*
 * Wraps one private SharedPreferences file with typed get and put calls, keyed by strings such as
 * ShareField names. init must run first, because before it the !! accesses throw
 * NullPointerException. One editor is created in init and reused, and each put commits
 * synchronously, so the value is stored when the call returns.
 */
package com.soldario.thumbnaildownloader.utility

import android.content.Context
import android.content.SharedPreferences

class SharefPref {

    val PREF_NAME = "video_downloader_soldario"
    var sharefPref: SharedPreferences? = null
    var editor: SharedPreferences.Editor? = null


    fun init(context: Context) {
        sharefPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        editor = sharefPref!!.edit()
    }

    enum class ShareField {
        RECENT_SEARCH,
        CLICK_COUNT,
    }


    fun putString(name: String, value: String) {
        editor!!.putString(name, value)
        editor!!.commit()
    }

    fun getString(name: String, default: String): String {
        return sharefPref!!.getString(name, default)!!
    }

    fun putBoolean(name: String, value: Boolean) {
        editor!!.putBoolean(name, value)
        editor!!.commit()
    }

    fun getBoolean(name: String, defaultValue: Boolean): Boolean {
        return sharefPref!!.getBoolean(name, defaultValue)
    }


    fun putInt(name: String, value: Int) {
        editor!!.putInt(name, value)
        editor!!.commit()
    }

    fun getInt(name: String, defaultValue: Int): Int {
        return sharefPref!!.getInt(name, defaultValue)
    }
}
