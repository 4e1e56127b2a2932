package com.dalvevel.templecast.player

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.File

/** Local ExoPlayer preview of the media being cast. */
class LocalPreviewPlayer(context: Context) {
    val exo: ExoPlayer = ExoPlayer.Builder(context).build().apply {
        playWhenReady = true
        repeatMode = Player.REPEAT_MODE_OFF
    }

    fun preview(file: File) = previewUri(Uri.fromFile(file))

    fun previewUri(uri: Uri) {
        exo.setMediaItem(MediaItem.fromUri(uri))
        exo.prepare()
        // Re-armed on every new item, since an earlier pause() leaves it false and the new media
        // would otherwise stay paused.
        exo.playWhenReady = true
    }

    /** Pause the local preview. */
    fun pause() { exo.playWhenReady = false }

    /** Resume the local preview after a pause. */
    fun resume() { exo.playWhenReady = true }

    fun seekTo(ms: Long) = exo.seekTo(ms)

    /**
     * Also empties the playlist, so resume() alone plays nothing until previewUri runs again.
     */
    fun stop() { exo.stop(); exo.clearMediaItems() }

    fun release() = exo.release()
}
