/*
 * Stand-in for androidx.media3:media3-exoplayer-hls, which the package registry here does not serve.
 * DefaultMediaSourceFactory looks HlsMediaSource.Factory up by name for .m3u8 items; this plain
 * stand-in hands such items to the progressive source, so the app's player code runs. Playing HLS is
 * the real module's work on a device build.
 */
package androidx.media3.exoplayer.hls

import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource

class HlsMediaSource private constructor() {
    class Factory(dataSourceFactory: DataSource.Factory) :
        MediaSource.Factory by ProgressiveMediaSource.Factory(dataSourceFactory)
}
