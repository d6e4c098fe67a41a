/*
 * Stand-in for the device's media decoder, which Robolectric does not have: Robolectric's
 * MediaMetadataRetriever shadow, which the example's `videoSize` command tells a video file's size
 * (and whether it has sound). A local file is known by its content, so the copy of a video that the
 * library plays from its own folder reads as the video itself.
 */
package com.moengage.stubs.device

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File

@Implements(MediaMetadataRetriever::class)
class MediaDecoder : ShadowMediaMetadataRetriever() {

    @Implementation
    override fun setDataSource(context: Context, uri: Uri) = setDataSource(source(File(uri.path!!)))

    companion object {
        /** The data source the retriever reads [file] as: its content. */
        fun source(file: File): DataSource = DataSource.toDataSource("video:" + file.readBytes().contentHashCode())

        /** Tells the decoder that [file] is a video of [width] x [height], with sound if [audio]. */
        fun videoSize(file: File, width: Int, height: Int, audio: Boolean) {
            addMetadata(source(file), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "$width")
            addMetadata(source(file), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "$height")
            addMetadata(source(file), MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, if (audio) "yes" else "no")
        }
    }
}
