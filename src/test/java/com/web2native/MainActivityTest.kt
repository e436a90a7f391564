/*
 * Drives MainActivity under Robolectric with a Compose rule, playing the page by calling the
 * registered media interface directly and then idling the main looper. Helpers find views by
 * walking the view tree, wait for asynchronous image loading, and treat an ad as shown while a
 * closeBtn node exists. The tests cover startup, the image ad's size and place, the three taps
 * that hide an ad, the colour fallback, video looping and repeated or unknown events.
 */
package com.web2native

import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.VideoView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.media.MediaController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView

@RunWith(AndroidJUnit4::class)
class MainActivityTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val site = "https://example.com/"

    /**
     * Depth-first search that returns the first view of the given type or null; a view that
     * neither matches nor is a ViewGroup ends its branch.
     */
    private fun <T : View> find(type: Class<T>, view: View = rule.activity.window.decorView): T? =
        if (type.isInstance(view)) type.cast(view)
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(type, group.getChildAt(it)) } }

    /**
     * Searched again on every access, and throws if the tree holds no WebView.
     */
    private val webView get() = find(WebView::class.java)!!

    /** Stands in for the page, which reports its events through the registered interface. */
    private fun event(name: String) {
        (shadowOf(webView).getJavascriptInterface("media") as MediaController).setEvent(name)
        settle()
    }

    /** Coil decodes off the main thread, so the main looper is idled in a bounded loop until [until] holds. */
    private fun settle(until: () -> Boolean = { false }) {
        // At most 50 rounds with a 20 ms sleep each, about one second, and it returns without
        // failing if the condition never holds; the default condition is always false, so a bare
        // settle() runs every round.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            rule.waitForIdle()
            if (until()) return
            Thread.sleep(20)
        }
    }

    /**
     * Fetching all matching nodes gives an empty list instead of the failure a single-node lookup
     * raises when the ad is absent.
     */
    private fun shown() = rule.onAllNodesWithContentDescription("closeBtn").fetchSemanticsNodes().isNotEmpty()

    private fun showImageAd() {
        event("welcome")
        // The welcome image may still be decoding after the event, so the wait continues until the
        // close button appears.
        settle { shown() }
        assertTrue(shown())
    }

    @Test
    fun startsWithTheSiteAndTheControllerRegistered() {
        // Passes only when the app's site_url string equals the site value above.
        assertEquals(site, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(shadowOf(webView).getJavascriptInterface("media") is MediaController)
        assertFalse(shown())
    }

    @Test
    fun imageAdShowsSizedFromTheImageAtTheBottomEnd() {
        showImageAd()
        val root = rule.onRoot().getBoundsInRoot()
        val close = rule.onNodeWithContentDescription("closeBtn").getBoundsInRoot()
        val banner = rule.onNodeWithText("Open").getBoundsInRoot()
        // The close icon sits 3 dp inside its 25 dp circle, which sits 10 dp inside the ad's
        // top-end corner; the banner is centred on the ad. Screens under 600 dp get 5 dp padding.
        val right = close.right + 13.dp
        // The banner is centred on the ad, so the ad's width is twice the distance from that
        // centre to its right edge; for example, a right edge at 395 dp and a banner centre at 295
        // dp give a width of 200 dp.
        val width = (right - (banner.left + banner.right) / 2) * 2
        assertEquals((root.right - 5.dp).value, right.value, 0.5f)
        // The ad is expected to take half the screen's width.
        assertEquals((root.right / 2).value, width.value, 0.5f)
        // ad.png is twice as wide as high
        assertEquals((root.bottom - 5.dp - width / 2).value, (close.top - 13.dp).value, 0.5f)
    }

    /**
     * Each tap must hide the ad, and lastLoadedUrl tells whether the tap sent the web view to a
     * new address or left it on the site.
     */
    private fun tapHidesTheAd(loads: String, tap: () -> Unit) {
        showImageAd()
        tap()
        settle()
        assertEquals(loads, shadowOf(webView).lastLoadedUrl)
        assertFalse(shown())
    }

    @Test
    fun tappingTheAdOpensItsAddressAndHidesIt() = tapHidesTheAd("file:///android_asset/ad.png") {
        val close = rule.onNodeWithContentDescription("closeBtn").getBoundsInRoot()
        // The tap lands 100 dp left of the close icon at its top edge, which is inside the ad
        // image but outside the close button.
        rule.onRoot().performTouchInput { click(Offset((close.left - 100.dp).toPx(), close.top.toPx())) }
    }

    @Test
    fun tappingTheBannerOpensTheAdAndHidesIt() = tapHidesTheAd("file:///android_asset/ad.png") {
        rule.onNodeWithText("Open").performClick()
    }

    @Test
    fun closeButtonHidesTheAdAndLoadsNothing() = tapHidesTheAd(site) {
        rule.onNodeWithContentDescription("closeBtn").performClick()
    }

    @Test
    fun bannerWithAMalformedColourShowsInBlackAndWhite() {
        // The parsed ads object is built once and read again on each event, so this change takes
        // effect for the next welcome event; the new value has only five hex digits.
        rule.activity.ads.getJSONObject("welcome").getJSONObject("appearance").getJSONObject("banner")
            .put("secondaryColor", "#1565c")
        showImageAd()
        val layout = mutableListOf<TextLayoutResult>()
        // The text layout action fills the list, which exposes the colour the banner text is
        // actually drawn in.
        rule.onNodeWithText("Open").fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layout)
        // A colour that cannot be parsed gives black text instead of failing to draw the banner.
        assertEquals(Color.Black, layout.single().layoutInput.style.color)
    }

    @Test
    fun videoAdPlaysInALoopUntilAnError() {
        event("promo")
        val video = find(VideoView::class.java)!!
        val player = shadowOf(video)
        assertEquals("https://example.com/promo.mp4", player.videoURIString)
        assertTrue(shown())
        // Preparing the player is what starts playback.
        player.onPreparedListener.onPrepared(MediaPlayer())
        assertEquals(ShadowVideoView.START, player.currentVideoState)
        video.pause()
        // Completing after a pause puts the video back to START, which is how the loop is checked.
        player.onCompletionListener.onCompletion(MediaPlayer())
        assertEquals(ShadowVideoView.START, player.currentVideoState)
        // The error listener reports the error as handled and hides the ad.
        assertTrue(player.onErrorListener.onError(MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0))
        settle()
        assertFalse(shown())
    }

    @Test
    fun eventWithNoAdOrTheSameEventAgainChangesNothing() {
        // An event with no entry in media.json shows nothing.
        event("none")
        assertFalse(shown())
        showImageAd()
        rule.onNodeWithContentDescription("closeBtn").performClick()
        // The controller's event still equals welcome after the close, so reporting it again does
        // not bring the ad back.
        event("welcome")
        assertFalse(shown())
        assertEquals(site, shadowOf(webView).lastLoadedUrl)
    }
}
