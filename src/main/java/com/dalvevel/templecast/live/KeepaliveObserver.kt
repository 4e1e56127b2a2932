package com.dalvevel.templecast.live

import android.os.SystemClock
import org.webrtc.CapturerObserver
import org.webrtc.VideoFrame

/**
 * Tracks the time of the last real frame and keeps an I420 snapshot of recent frames
 * for the keepalive, then forwards everything to [inner].
 */
internal class KeepaliveObserver(private val inner: CapturerObserver, private val streamer: WebRtcStreamer) : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) = inner.onCapturerStarted(success)
        override fun onCapturerStopped() = inner.onCapturerStopped()
        override fun onFrameCaptured(frame: VideoFrame) {
            val now = SystemClock.elapsedRealtime()
            // The gap must be read before lastRealFrameMs is overwritten below.
            val gap = now - streamer.lastRealFrameMs
            streamer.lastRealFrameMs = now
            streamer.lastFedMs = now
            // Refresh the snapshot after a gap in real frames, or otherwise at most every 100ms.
            if (gap >= 80L || now - streamer.lastSnapshotTakenMs >= 100L) {
                streamer.lastSnapshotTakenMs = now
                // A failed conversion only skips this snapshot; the frame is still forwarded
                // below.
                runCatching {
                    frame.buffer.toI420()?.let { i420 ->
                        synchronized(streamer.frameLock) {
                            // Swap under frameLock, releasing the replaced snapshot so its buffer
                            // is not leaked.
                            streamer.lastSnapshot?.release()
                            streamer.lastSnapshot = i420
                            streamer.lastSnapshotRotation = frame.rotation
                        }
                    }
                }
            }
            inner.onFrameCaptured(frame)
        }
}
