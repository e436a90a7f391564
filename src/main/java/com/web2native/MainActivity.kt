/*
 * Starts the app by building one MediaController, registering it in a JavaScript-enabled web view
 * under the name media, loading the site URL and layering MediaScreens over the web view in
 * Compose. getMediaAd and getMediaVideoUrl look up an event name in the lazily parsed media.json
 * and turn its entry into a MediaAd or a video address, giving null when the event or entry is
 * absent.
 */
package com.web2native

import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import app.media.BannerStyle
import app.media.MediaAd
import app.media.MediaAppearance
import app.media.MediaContent
import app.media.MediaController
import app.media.MediaScreens
import app.media.MediaSource
import org.json.JSONObject

/** The app's start: the site in a web view, with the media ad for the page's events above it. */
class MainActivity : ComponentActivity() {

    /** The ads that the app ships, keyed by event name. */
    internal val ads by lazy { JSONObject(assets.open("media.json").bufferedReader().use { it.readText() }) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same controller instance is the page's JavaScript bridge and the state handed to
        // MediaScreens, so events the page reports reach the UI.
        val media = MediaController()
        val webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            // The page reports its events with media.setEvent("name")
            addJavascriptInterface(media, "media")
            loadUrl(getString(R.string.site_url))
        }
        setContent {
            Box(Modifier.fillMaxSize()) {
                // The factory hands back the web view built above, so the displayed view is the
                // one that holds the interface and the loaded page.
                AndroidView(factory = { webView }, modifier = Modifier.fillMaxSize())
                MediaScreens.showMediaScreen(this@MainActivity, webView, this@MainActivity, media)
            }
        }
    }

    fun getMediaAd(event: String?): MediaAd? {
        // A null event, or a name without an object in media.json such as an unknown event,
        // returns null before any field is read.
        val ad = event?.let { ads.optJSONObject(it) } ?: return null
        return MediaAd(
            ad.optJSONObject("content")?.let { MediaContent(it.optJSONObject("source")?.let { MediaSource(it.text("url")) }) },
            ad.optJSONObject("appearance")?.let {
                MediaAppearance(it.optJSONObject("banner")?.let { BannerStyle(it.text("text"), it.text("primaryColor"), it.text("secondaryColor")) })
            },
        )
    }

    /**
     * Uses the same lookup as getMediaAd, giving null when the event, its entry or its videoUrl is
     * missing.
     */
    fun getMediaVideoUrl(event: String?): String? = event?.let { ads.optJSONObject(it) }?.text("videoUrl")

    /**
     * isNull is true for both a missing key and a JSON null, so both read as null; any other value
     * comes back through getString as text.
     */
    private fun JSONObject.text(name: String): String? = if (isNull(name)) null else getString(name)
}
