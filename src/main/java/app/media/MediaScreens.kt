/*
 * Shows an ad overlay that follows the event flow of a MediaController: each new event asks the
 * activity for an ad and an optional video URL, then switches the overlay on. While it is on, the
 * ad is preloaded through loadImage (image) or showVideo (video). Each reports a sizing modifier
 * through onLoaded into the shared contentModifier state, and readiness goes back to the
 * controller through setReady. The overlay is drawn only while the controller's visibility flow is
 * true. Taps on the ad or banner load the ad URL in the WebView and hide the overlay, and the
 * close button only hides it.
 */
package app.media

import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.VideoView

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import coil.Coil
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest

import com.web2native.MainActivity
import com.web2native.R

object MediaScreens {

    @JvmField
    var smallSize = 300f

    @JvmField
    var largeSize = 500f

    /**
     * owner is used only to build Android views, while mainContext answers the ad and video
     * lookups. All state is remembered, so it survives recompositions as long as this call stays
     * in the composition.
     */
    @Composable
    fun showMediaScreen(
        owner: MainActivity,
        webView: WebView,
        mainContext: MainActivity,
        media: MediaController?
    ) {

        val showMediaScreen = remember { mutableStateOf(false) }
        val lastEvent = remember { mutableStateOf<String?>(null) }
        // media must be non-null: with null, the !! throws before anything is drawn.
        val event = media?.event!!.collectAsState()
        val previousAd = remember { mutableStateOf<MediaAd?>(null) }
        val ad = remember { mutableStateOf<MediaAd?>(null) }
        val type = remember { mutableStateOf("IMAGE") }
        // screenType starts as SMALL and position as RIGHT, so the ad sits at the bottom end of
        // the screen (see the contentAlignment below).
        val screenType = remember { mutableStateOf("SMALL") }
        val position = remember { mutableStateOf("RIGHT") }
        val padding = remember { mutableFloatStateOf(10f) }
        val screenHeightDp = LocalConfiguration.current.screenHeightDp
        val contentModifier = remember { mutableStateOf<Modifier?>(null) }
        val videoUrl = remember { mutableStateOf<String?>(null) }
        val backgroundColor = remember { mutableStateOf(Color.Black) }
        val isVisible = media?.isVisible?.collectAsState()

        // The effect restarts whenever the collected event value changes.
        LaunchedEffect(event.value) {
            // Takes the ad for the new event from the activity and sets up how it is shown
            if (event.value == lastEvent.value) return@LaunchedEffect
            lastEvent.value = event.value

            // lastEvent is already updated at this point, so an event with no ad is not retried
            // until a different event arrives.
            val nextAd = mainContext.getMediaAd(event.value) ?: return@LaunchedEffect
            previousAd.value = ad.value
            ad.value = nextAd

            videoUrl.value = mainContext.getMediaVideoUrl(event.value)
            // A null video URL means an image ad, and any non-null URL means a video ad.
            type.value = if (videoUrl.value == null) "IMAGE" else "VIDEO"
            // For example, a screen 560dp tall gets 5dp of padding around the ad and one 800dp
            // tall gets 10dp.
            padding.floatValue = if (screenHeightDp < 600) 5f else 10f

            setFlag(showMediaScreen, true)
        }

        // Everything below is composed only while the flag is true. Setting it to false removes
        // the image and video views from the composition.
        if (showMediaScreen.value) {
            // It is remembered inside this branch, so the image size resets to fill its parent
            // each time the overlay opens again.
            val imageModifier = remember { mutableStateOf(Modifier.fillMaxSize()) }

            // Images are preloaded to size the ad; other media count as ready at once
            if (type.value == "IMAGE") {
                // Composed whether or not the overlay is visible, so the image is fetched and
                // sized before it is shown. It needs an ad with a non-null source URL.
                loadImage(
                    owner,
                    url = ad.value?.content?.source?.url!!,
                    screenType = screenType.value,
                    color = getColor(backgroundColor),
                    onLoaded = { modifier ->
                        imageModifier.value = modifier
                        contentModifier.value = modifier
                        media?.setReady(true)
                    },
                )
            } else {
                // Once per ad, so that a recomposition does not show again an ad whose video failed
                LaunchedEffect(ad.value) { media?.setReady(true) }
            }

            // Loading happens above this check. Only drawing waits for the controller's visible
            // flow.
            if (isVisible?.value == true) {
                if (screenType.value == "FULL_SCREEN") {
                    // Every close path below sets this flag back to false.
                    media!!.isFullScreen.value = true
                }

                Box(
                    Modifier.fillMaxSize()
                        .background(Color(android.graphics.Color.parseColor("#88222222")))
                        .pointerInput(Unit) {
                            // Swallows taps on the dimmed background
                            detectTapGestures { }
                        }
                ) {
                    // SMALL aligns to the bottom start when position is LEFT and to the bottom end
                    // otherwise. FULL_WIDTH aligns to the bottom centre, and FULL_SCREEN or any
                    // other value is centred.
                    Box(
                        if (screenType.value == "FULL_SCREEN")
                            Modifier.fillMaxSize()
                                .background(getColor(backgroundColor))
                                .padding(padding.floatValue.dp)
                        else
                            Modifier.fillMaxSize().padding(padding.floatValue.dp),
                        contentAlignment = when (screenType.value) {
                            "SMALL" -> if (position.value == "LEFT") Alignment.BottomStart else Alignment.BottomEnd
                            "FULL_WIDTH" -> Alignment.BottomCenter
                            else -> Alignment.Center
                        }
                    ) {
                        // The size comes from the last onLoaded modifier given by loadImage or
                        // showVideo; until the first one, the box fills its parent.
                        Box(
                            (contentModifier.value ?: Modifier.fillMaxSize()).pointerInput(Unit) {
                                // The pointerInput key is Unit, so the handler is not rebuilt when
                                // the ad changes. It reads ad.value when tapped, so it uses the
                                // current ad.
                                detectTapGestures {
                                    // Opens the ad in the web view and hides it
                                    ad.value?.content?.source?.url?.let { webView.loadUrl(it) }
                                    setFlag(showMediaScreen, false)
                                    media?.isFullScreen?.value = false
                                }
                            },
                            contentAlignment = Alignment.Center
                        ) {
                            if (type.value == "IMAGE") {
                                // The Coil painter draws the ad here, while loadImage's ImageView
                                // exists only to fetch the image and work out its size.
                                Image(
                                    rememberAsyncImagePainter(ad.value?.content?.source?.url!!),
                                    contentDescription = null,
                                    modifier = imageModifier.value,
                                    contentScale = ContentScale.Fit
                                )
                            } else {
                                // onLoaded only resizes the box here, because readiness for video
                                // ads was already reported by the LaunchedEffect above.
                                showVideo(
                                    owner,
                                    videoUrl.value!!,
                                    screenType = screenType.value,
                                    color = getColor(backgroundColor),
                                    media = media
                                ) { modifier ->
                                    contentModifier.value = modifier
                                }
                            }

                            // Drawn after the content, so the banner sits on top of the image or
                            // video.
                            showBanner(ad.value?.appearance?.banner) {
                                // Opens the ad in the web view and hides it
                                ad.value?.content?.source?.url?.let { webView.loadUrl(it) }
                                setFlag(showMediaScreen, false)
                                media?.isFullScreen?.value = false
                            }

                            // Outside full screen, the close button is placed at the top end of
                            // the ad box itself.
                            if (screenType.value != "FULL_SCREEN") {
                                showCloseButton(ad.value) {
                                    setFlag(showMediaScreen, false)
                                    media?.isFullScreen?.value = false
                                }
                            }
                        }

                        // In full screen the close button sits on the whole screen instead of the ad
                        if (screenType.value == "FULL_SCREEN") {
                            Box {
                                showCloseButton(ad.value) {
                                    setFlag(showMediaScreen, false)
                                    media?.isFullScreen?.value = false
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Works in two passes. The first composition has no view, so the AndroidView factory creates
     * an ImageView and stores it in state. That change recomposes this function, which then
     * enqueues a Coil request with the ImageView as target. On success, the listener turns the
     * drawable's pixel size into dp and hands a sizing modifier to onLoaded.
     */
    @Composable
    fun loadImage(
        owner: MainActivity,
        url: String,
        screenType: String,
        color: Color,
        onLoaded: (Modifier) -> Unit,
    ) {

        val image = remember { mutableStateOf<ImageView?>(null) }
        val density = LocalDensity.current
        val configuration = LocalConfiguration.current
        // Integer division comes first, so a 411dp wide screen gives 205.
        val halfScreenWidth = (configuration.screenWidthDp / 2).toFloat()
        val halfScreenHeight = (configuration.screenHeightDp / 2).toFloat()

        if (image.value != null) {
            val imageView = image.value!!
            val imageLoader = Coil.imageLoader(imageView.context)

            val request = ImageRequest.Builder(imageView.context)
                .data(url)
                .target(imageView)
                .listener(onSuccess = { _, result ->
                    // Sizes the ad box to the loaded image for the chosen screen type
                    val imageWidth = with(density) { result.drawable.intrinsicWidth.toDp() }
                    val imageHeight = with(density) { result.drawable.intrinsicHeight.toDp() }
                    val width = if (screenType == "SMALL") halfScreenWidth.dp else (halfScreenWidth * 2).dp
                    val height = if (imageWidth > 0.dp)
                        minOf(width * (imageHeight / imageWidth), (halfScreenHeight * 2).dp)
                    else
                        halfScreenHeight.dp
                    onLoaded(Modifier.width(width).height(height).background(color))
                })
                .build()

            // The request runs asynchronously, so onLoaded is called later from the success
            // listener, not during this composition.
            imageLoader.enqueue(request)
        }

        AndroidView(
            factory = {
                ImageView(owner).apply {
                    image.value = this
                }
            }
        )
    }

    /**
     * Plays the ad video in a VideoView that is rebuilt on every ON_RESUME. When the player is
     * prepared, it sizes the box with the same rules as loadImage and starts playback. If playback
     * fails, the controller is marked not ready.
     */
    @Composable
    fun showVideo(
        owner: MainActivity,
        url: String,
        screenType: String,
        color: Color,
        media: MediaController?,
        onLoaded: (Modifier) -> Unit
    ) {

        val lifecycleOwner = LocalLifecycleOwner.current
        val configuration = LocalConfiguration.current
        val halfScreenWidth = (configuration.screenWidthDp / 2).toFloat()
        val halfScreenHeight = (configuration.screenHeightDp / 2).toFloat()
        val density = LocalDensity.current
        val reloadKey = remember { mutableIntStateOf(0) }

        // Keyed on the lifecycle owner, so a new owner gets its own observer and the old one is
        // removed on dispose.
        DisposableEffect(lifecycleOwner) {
            // Rebuilds the player when the screen comes back
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    // Adding an observer to a lifecycle that is already resumed delivers the
                    // catch-up events, ON_RESUME included. So the key moves to 1 right after the
                    // first composition and the first VideoView is replaced once.
                    reloadKey.intValue += 1
                }
            }

            lifecycleOwner.lifecycle.addObserver(observer)

            onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
        }

        // Only reloadKey rebuilds the view. A new url or screenType alone keeps the existing
        // VideoView.
        val view = remember(reloadKey.intValue) {
            VideoView(owner).apply {
                id = View.generateViewId()
                setVideoURI(Uri.parse(url))

                setOnPreparedListener { player ->
                    // Sizes the ad box to the video for the chosen screen type
                    val videoWidth = with(density) { player.videoWidth.toDp() }
                    val videoHeight = with(density) { player.videoHeight.toDp() }
                    val width = if (screenType == "SMALL") halfScreenWidth.dp else (halfScreenWidth * 2).dp
                    val height = if (videoWidth > 0.dp)
                        minOf(width * (videoHeight / videoWidth), (halfScreenHeight * 2).dp)
                    else
                        halfScreenHeight.dp
                    onLoaded(Modifier.width(width).height(height).background(color))
                    // Playback starts only once the player is prepared, after the box has been
                    // resized.
                    start()
                }

                setOnErrorListener { _, _, _ ->
                    media?.setReady(false)
                    // Returning true marks the error as handled, so VideoView shows no error
                    // dialog of its own.
                    true
                }

                // Plays the video in a loop
                setOnCompletionListener { start() }
            }
        }

        // AndroidView runs its factory once, so the key puts each new VideoView in place of the old
        key(view) { AndroidView(factory = { view }) }
    }

    fun setFlag(
        state: MutableState<Boolean>,
        value: Boolean,
    ) {
        state.value = value
    }

    /**
     * In showMediaScreen the state passed here is only ever set to black.
     */
    fun getColor(state: MutableState<Color>): Color {
        return state.value
    }

    @Composable
    fun showBanner(banner: BannerStyle?, onClick: () -> Unit) {

        // Shows nothing when the banner is null or its text is null or empty.
        if (banner?.text.isNullOrEmpty()) return

        var backgroundColor: Color
        var textColor: Color
        // A missing or malformed colour string throws. Both colours then fall back together to a
        // white background and black text, even if only one of them failed.
        try {
            backgroundColor = Color(android.graphics.Color.parseColor(banner?.secondaryColor))
            textColor = Color(android.graphics.Color.parseColor(banner?.primaryColor))
        } catch (e: Exception) {
            backgroundColor = Color.White
            textColor = Color.Black
        }

        // The full-size box places a 70x30dp pill 20dp above the bottom of the ad.
        Box(
            Modifier.fillMaxSize().padding(bottom = 20.dp),
            contentAlignment = Alignment.BottomCenter
        ) {
            banner?.text?.let {
                Box(
                    Modifier
                        .width(70.dp)
                        .height(30.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(backgroundColor)
                        .pointerInput(Unit) {
                            detectTapGestures {
                                onClick()
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = it,
                        color = textColor,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }

    @Composable
    fun showCloseButton(ad: MediaAd?, onClick: () -> Unit) {

        Box(
            Modifier.fillMaxSize().padding(
                top = 10.dp,
                end = 10.dp,
            ),
            contentAlignment = Alignment.TopEnd
        ) {

            var backgroundColor: Color
            var closeColor: Color
            try {
                // Uses the banner's primary colour as the background and its secondary colour for
                // the cross, the reverse of the pairing in showBanner, with the same white and
                // black fallback.
                backgroundColor = Color(android.graphics.Color.parseColor(ad?.appearance?.banner?.primaryColor))
                closeColor = Color(android.graphics.Color.parseColor(ad?.appearance?.banner?.secondaryColor))
            } catch (e: Exception) {
                backgroundColor = Color.White
                closeColor = Color.Black
            }

            Box(
                Modifier
                    .size(25.dp)
                    .clip(CircleShape)
                    .background(backgroundColor)
                    .pointerInput(Unit) {
                        detectTapGestures {
                            onClick()
                        }
                    }
            ) {
                // The tint recolours the drawable so the cross takes the banner's colour.
                Image(
                    painterResource(id = R.drawable.ic_baseline_close_24),
                    contentDescription = "closeBtn",
                    modifier = Modifier.padding(3.dp),
                    colorFilter = ColorFilter.tint(closeColor),
                )
            }
        }
    }

}
