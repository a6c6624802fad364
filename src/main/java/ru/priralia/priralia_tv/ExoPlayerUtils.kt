/*
 * Loads a URI into an ExoPlayer and prepares it, choosing the pipeline by the URI's suffix.
 * prepareMedia sends .m3u8 URIs to an HLS media source built over an HTTP data source, and all
 * other URIs to a plain media item that the player resolves itself. Both paths replace the
 * player's current media and then call prepare.
 */
package ru.priralia.priralia_tv

import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory

fun ExoPlayer.prepareMediaForPlaying(mediaSource: String) {
    val mediaItem = MediaItem.fromUri(mediaSource)
    setMediaItem(mediaItem)
    prepare()
}

fun ExoPlayer.prepareMediaForPlayingHls(mediaSource: String) {
    // Create a HLS media source pointing to a playlist uri.
    val dataSource = DefaultHttpDataSource.Factory()
    // The TS reader flag lets non-IDR keyframes in transport-stream segments count as keyframes.
    val factory: HlsMediaSource.Factory = HlsMediaSource.Factory(dataSource)
    // Create the HLS media source and set it on the exoplayer.
    factory.setExtractorFactory(
        DefaultHlsExtractorFactory(
            DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES,
            false
        )
    )
    val hlsMediaSource = factory.createMediaSource(
        MediaItem.fromUri(mediaSource)
    )
    setMediaSource(hlsMediaSource)
    prepare()
}

fun prepareMedia(player: ExoPlayer, mediaSource: String) = with(player) {
    // The suffix check ignores case, so "a/b.M3U8" takes the HLS path, but "a/b.m3u8?x=1" does
    // not.
    if (mediaSource.endsWith(".m3u8", true))
        prepareMediaForPlayingHls(mediaSource)
    else
        prepareMediaForPlaying(mediaSource)
}
