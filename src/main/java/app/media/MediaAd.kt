/*
 * Nested nullable data classes mirror one ad entry of media.json, so any absent level of the entry
 * leaves its field null instead of failing the read.
 */
package app.media

/** A media ad as MainActivity reads it from the app's media.json. */
data class MediaAd(val content: MediaContent?, val appearance: MediaAppearance?)

data class MediaContent(val source: MediaSource?)

/** url is the image that is shown and the address that a tap opens in the web view. */
data class MediaSource(val url: String?)

data class MediaAppearance(val banner: BannerStyle?)

/** The banner's text is drawn in primaryColor on secondaryColor. */
data class BannerStyle(val text: String?, val primaryColor: String?, val secondaryColor: String?)
