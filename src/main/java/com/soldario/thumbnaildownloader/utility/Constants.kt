/*
 * Holds app-wide settings: the ads switch read by AdsUtil, the click threshold read by
 * PrefHelper.setClickCount, request codes, a prompt string, and share and link texts.
 */
package com.soldario.thumbnaildownloader.utility

class Constants {
    companion object {


        val IS_ADS_SHOW = true
        val CROP_REQUEST_CODE = 100

        val READ_AND_WRITE_PERMISSION = 101

        /**
         * The stored click count must reach this number before the next counted click shows an
         * interstitial.
         */
        val ADS_SHOW_POSITION = 5
        val PREVIEW_CODE = 102

        val PLS_ENTER_URL = "Please enter url."
        val SHARE_APP: String = "https://play.google.com/store/apps/details?id=com.soldario.thumbnaildownloader"
        val SHARE_APP_MESSAGE: String = "Thumbnail Downloader(New) - 2020. \nFor install this this application.\n"
        val MORE_APPS_URL = "https://play.google.com/store/apps/developer?id=Example+Developer"
        val PRIVACY_POLICY = "http://www.appmaker.example/privacy-policy"
        val OPEN_URL = "https://google.com"

    }
}
