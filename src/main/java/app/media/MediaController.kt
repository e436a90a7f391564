/*
 * Bridges the web page and the Compose UI: the page pushes event names through setEvent, and the
 * UI collects event, isVisible and isFullScreen as state flows. Only setReady changes visibility,
 * while isFullScreen is exposed mutable so holders of the controller set it directly.
 */
package app.media

import android.webkit.JavascriptInterface
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the media ad's state: the page's last event, whether the ad is ready and so shown, and
 * whether it fills the screen.
 */
class MediaController {

    private val eventFlow = MutableStateFlow<String?>(null)
    val event: StateFlow<String?> = eventFlow.asStateFlow()

    private val visibleFlow = MutableStateFlow(false)
    val isVisible: StateFlow<Boolean> = visibleFlow.asStateFlow()

    val isFullScreen = MutableStateFlow(false)

    /** Called by the page in the web view for each of its events. */
    @JavascriptInterface
    fun setEvent(event: String) {
        // A StateFlow ignores a value equal to its current one, so the same event reported twice
        // reaches collectors only once.
        eventFlow.value = event
    }

    /** A ready ad is shown; one that is not is hidden. */
    fun setReady(ready: Boolean) {
        visibleFlow.value = ready
    }
}
