package com.soldario.thumbnaildownloader.og_extractor

import android.os.AsyncTask

import org.jsoup.Jsoup

/**
 * Keeps only the latest callback, so a second execute redirects the result of any task still
 * running.
 */
class OgTagParser {

    private var callback: OgContentCallback? = null

    fun execute(urlToParse: String, callback: OgContentCallback) {
        this.callback = callback

        val jsoup = JsoupOgTagParser(urlToParse)
        jsoup.execute()
    }

    inner class JsoupOgTagParser(var urlToParse: String) : AsyncTask<Void?, Void?, Void?>() {
        private val ogContentModel = OgContentModel()

        override fun onPreExecute() {
            callback?.beforeLoading()
            super.onPreExecute()
        }

        override fun doInBackground(vararg varargs: Void?): Void? {
            //Add http:// if it is missing from the url
            if (!urlToParse.startsWith("http://") && !urlToParse.startsWith("https://")) {
                // Any URL that does not start with an http or https scheme gets the plain http one.
                urlToParse = "http://$urlToParse"
            }
            // Each userAgent call replaces the previous one, so only the last value is sent.
            try {
                //Jsoup will auto follow all redirects and connect to the final url
                val document = Jsoup.connect(urlToParse)
                    .ignoreContentType(true)
                    .userAgent("Mozilla")
                    .userAgent("FacebookExternalHit/1.1")
                    .userAgent("FacebookExternalHit/1.0")
                    .userAgent("WhatsApp/2.19.81 A")
                    .referrer("http://www.google.com")
                    .timeout(12000) //Timeout in ms
                    .followRedirects(true) //Follow redirects to the final page
                    .execute().parse()
                val ogTags =
                    document.select("meta[property^=og:]") //Used select meta where property begins with "og:" as there are the og tags
                // When a property repeats, the last tag wins, so multiple og:image tags keep only
                // the final one.
                if (ogTags.size > 0) {
                    for (ogTag in ogTags) { //Loop through all the og tags
                        val strProperty = ogTag.attr("property")
                        when (strProperty) {
                            "og:title" -> ogContentModel.ogTitle = ogTag.attr("content")
                            "og:url" -> ogContentModel.ogUrl = ogTag.attr("content")
                            "og:description" -> ogContentModel.ogDescription = ogTag.attr("content")
                            "og:image" -> ogContentModel.ogImages = ogTag.attr("content")
                            "og:site_name" -> ogContentModel.ogSiteName = ogTag.attr("content")
                            "og:type" -> ogContentModel.ogType = ogTag.attr("content")
                            "og:video" -> ogContentModel.ogVideo = ogTag.attr("content")
                            "og:video:url" -> ogContentModel.ogVideoUrl = ogTag.attr("content")
                        }
                    }
                }
            } catch (e: Exception) {
                // Failures are swallowed, so the model is still delivered, with empty or partly
                // filled fields.
                e.printStackTrace()
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            // Never null here; a failed fetch yields a model with empty fields rather than null.
            callback?.afterLoading(ogContentModel)
            super.onPostExecute(result)
        }
    }
}
