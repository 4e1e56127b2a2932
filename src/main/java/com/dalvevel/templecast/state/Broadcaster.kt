package com.dalvevel.templecast.state

import android.content.Context
import android.content.Intent
import com.dalvevel.templecast.live.WebRtcStreamer
import com.dalvevel.templecast.net.Abr
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * The screen share: owns the one [WebRtcStreamer], made when a share first starts, and tells the
 * PCs when the stream goes live or stops. Stop only pauses, so the capture is kept and a PC's
 * StartShare can resume it while the app stays open.
 */
object Broadcaster {
    private const val TAG = "Broadcaster"

    /** The relay's stream name; the PCs read it back from [com.dalvevel.templecast.server.ServerManager.liveStart]'s URL. */
    const val STREAM_NAME = "katha"

    /** The PC relay's WHIP port. */
    const val WHIP_PORT = 8889

    @Volatile private var streamer: WebRtcStreamer? = null

    private val _streamStatus = MutableStateFlow("idle")
    /** The streamer's last status ("connecting", "live", "paused", …) or why there is none. */
    val streamStatus: StateFlow<String> = _streamStatus.asStateFlow()

    /** The wish to share, from Start Share or a PC's StartShare. */
    @Volatile var shareIntent: Boolean = false
        private set

    private val consent = Channel<Unit>(Channel.CONFLATED)
    /** Requests for the user's screen-capture consent, kept until the activity asks. */
    val consentRequests: Flow<Unit> = consent.receiveAsFlow()

    val isStreaming: Boolean get() = streamer?.isStreaming == true
    val linkEstimateKbps: Int get() = streamer?.lastEstimateKbps ?: -1
    val linkRttMs: Int get() = streamer?.lastRttMs ?: -1
    val linkFps: Int get() = streamer?.lastFps ?: 0
    val qualityStrained: Boolean get() = streamer?.strained ?: false

    /** Start Share: resume a kept capture, or ask for consent when there is none. */
    fun requestShare() {
        shareIntent = true
        if (streamer?.resume() != true) consent.trySend(Unit)
    }

    /** Consent given: publish the screen to the PC relay. */
    fun start(context: Context, resultCode: Int, data: Intent) {
        shareIntent = true
        val host = CastRuntime.server.value?.relayHost()
        if (host == null) {
            setStatus("error: no PC to stream to")
            return
        }
        val s = streamer ?: try {
            WebRtcStreamer(context.applicationContext, ::setStatus, ::onProjectionLost).also { streamer = it }
        } catch (t: Throwable) {
            TempleLog.e(TAG, "WebRTC unavailable: $t")
            setStatus("error: $t")
            return
        }
        s.start(resultCode, data, "http://$host:$WHIP_PORT/$STREAM_NAME/whip")
    }

    /** Stop: pause the stream and keep the capture. */
    fun stop() {
        shareIntent = false
        streamer?.pause() ?: setStatus("idle")
    }

    /** The user refused the screen capture. */
    fun onConsentDenied() {
        shareIntent = false
        setStatus("consent denied")
    }

    /** A PC's quality choice. */
    fun setQuality(abr: Abr) {
        streamer?.setQuality(abr.width, abr.height, abr.bitrateKbps, abr.rung)
    }

    private fun onProjectionLost() {
        shareIntent = false
        setStatus("projection lost")
    }

    private fun setStatus(status: String) {
        val was = _streamStatus.value
        _streamStatus.value = status
        val server = CastRuntime.server.value ?: return
        if (status == "live" && was != "live") server.liveStart()
        else if (status == "paused" || status == "idle") server.liveStop()
    }
}
