package com.dalvevel.templecast.live

import android.content.Context
import android.content.Intent
import android.media.AudioRecord
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.dalvevel.templecast.service.ProjectionService
import com.dalvevel.templecast.state.CastRuntime
import com.dalvevel.templecast.state.TempleLog
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.CapturerObserver
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpParameters
import org.webrtc.RtpTransceiver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoFrame
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * WebRTC screen streamer.
 *
 * - Captures the screen via [ScreenCapturerAndroid] from the MediaProjection
 *   result the user consented to.
 * - Encodes video + Opus audio through libwebrtc; the audio is the device's
 *   playback mix taken with AudioPlaybackCapture.
 * - Publishes via **WHIP**: POST an SDP offer (`application/sdp`) to the
 *   endpoint and read the answer back from the response body.
 */
class WebRtcStreamer(
    private val context: Context,
    internal val onStatus: (String) -> Unit,
    /** Called when the OS stops the screen capture while streaming was wanted. */
    private val onProjectionLost: () -> Unit = {},
) {
    private val eglBase = EglBase.create()
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val main = Handler(Looper.getMainLooper())

    private val factory: PeerConnectionFactory

    private var capturer: VideoCapturer? = null
    private var helper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    /** Guards [lastSnapshot] and [videoSource] against the keepalive feed. */
    internal val frameLock = Any()
    internal var pc: PeerConnection? = null
    private var whipUrl = ""
    /** WHIP resource URL from the publish response `Location`. DELETEd on
     *  teardown. null until a publish succeeds. */
    @Volatile private var whipResource: String? = null

    // Current encode profile.
    private var bitrate = 6_000_000
    private var fpsTarget = 30

    /** Playback capture, read from the AudioDeviceModule pull thread —
     *  volatile for a safe unlocked read. Null when not capturing. */
    @Volatile private var playbackRecord: AudioRecord? = null

    // ---- adaptive quality (ABR) ----
    // A resolution ladder. The ABR loop picks a rung from measured link health:
    // it starts at rung 2 (720p), drops down as the link degrades and steps back
    // up when it recovers, never above the rung allowed by abrCeilingKbps.
    private data class Rung(val w: Int, val h: Int, val kbps: Int, val aKbps: Int)
    /** Current capture size. */
    private var capW = 1920
    private var capH = 1080
    /** Resolution ladder, highest→lowest. */
    private val ladder = listOf(
        Rung(1920, 1080, 5000, 128),
        Rung(1600,  900, 3200,  96),
        Rung(1280,  720, 2200,  96),
        Rung(960,  540, 1400,  64),
        Rung(854,  480,  900,   48),
        Rung(640,  360,  600,   40),
        Rung(480,  270,  350,   24),   // bad-network floor
    )
    /** Index of the active rung. Starts at 720p. */
    private var abrIndex = 2
    /** True = the ABR loop drives the rung from measured link health. False = a
     *  user/receiver preference was picked (setQuality) and the loop stands down so
     *  it can't fight the choice with its own adaptive drops. */
    @Volatile private var autoAbr = true
    /** The adaptive picture ceiling (kbps) — the highest rung adaptive may climb to.
     *  Seeded by start() and updated by an "auto"/"low" setQuality. */
    @Volatile private var abrCeilingKbps = 6000
    /** Consecutive good / bad link samples for the ABR hysteresis. */
    private var abrGood = 0
    private var abrBad = 0
    /** Minimum time between CAPTURE RESOLUTION changes. A res switch flushes
     *  the encoder and forces an IDR, which visibly glitches — so resolution
     *  doesn't flip more than ~once per this window, even if the link is
     *  oscillating. Bitrate-only changes are unlimited. */
    private var lastResChangeMs = 0L
    private val resChangeCooldownMs = 8_000L
    private var audioBitrate = 96_000  // follows the active rung

    /** Counts stats samples; every 15th one is logged. */
    private var healthTick = 0

    /** Time of the last connect attempt. Guards reconnects against storms. */
    @Volatile private var lastConnectMs = 0L

    @Volatile private var lastFramesSent = 0L
    @Volatile var lastFps = 0
        private set
    /** Set once the capture has been restarted for a stall in this session. */
    @Volatile private var stallNudged = false
    /** Last send-bandwidth estimate from WebRTC stats, or -1. */
    @Volatile var lastEstimateKbps = -1
        private set
    @Volatile var lastRttMs = -1
        private set
    /** True after three consecutive strained samples (loss or rtt) on a manual
     *  preset at 2.5 Mbps or more. */
    @Volatile var strained: Boolean = false
        private set
    private var strainSamples = 0
    /** How long a disconnected peer connection may recover before reconnecting. */
    internal val ICE_DISCONNECT_GRACE_MS = 6_000L
    /** No frames encoded this long after connect ⇒ capture yielded nothing ⇒ restart it. */
    private val CAPTURE_STALL_MS = 5_000L

    // ---- last-frame keepalive ----
    /** Last real frame we captured. The keepalive re-feeds it when the encoder
     *  hasn't been fed for >=80ms. */
    internal var lastSnapshot: VideoFrame.I420Buffer? = null
    internal var lastSnapshotRotation = 0
    internal var lastSnapshotTakenMs = 0L

    /** Last time a real frame came out of the capture (vs replayed). */
    @Volatile internal var lastRealFrameMs = 0L
    @Volatile internal var lastFedMs = 0L

    // ---- reconnect / session sequencing ----
    /** True while the caller wants the stream up. */
    @Volatile internal var wantStream = false
    /** True while the peer connection is connected. */
    @Volatile var isStreaming = false
        internal set

    /** Session id; bumped on each connect/pause/stop so stale callbacks are ignored. */
    @Volatile internal var sessionSeq = 0

    /** Consecutive failed reconnect attempts. Resets on success. */
    internal var reconnectFails = 0

    /** identityHashCode of the consented projection Intent; a different value
     *  means a fresh consent. */
    private var consentId = 0

    private var lastPacketsSent = 0L
    private var lastPacketsLost = 0L

    /** Remote-reported loss, accumulated between ABR decisions so each one sees a
     *  fresh delta rather than a cumulative ratio. */
    private var lossWindowSent = 0L
    private var lossWindowLost = 0L

    companion object { private const val TAG = "WebRtcStreamer" }

    init {
        // One-time factory bring-up. Application context only.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                .createInitializationOptions()
        )
        // Audio device module at 48 kHz with hardware AEC / noise suppression off.
        val adm = JavaAudioDeviceModule.builder(context.applicationContext)
            .setSampleRate(48000)
            .setUseHardwareAcousticEchoCanceler(false)
            .setUseHardwareNoiseSuppressor(false)
            // Replace the recorded samples with the device playback mix from AudioPlaybackCapture.
            .setAudioBufferCallback { buf, format, channels, sampleRate, bytesRead, captureTimestampNs ->
                fillPlayback(buf, bytesRead)
                // Returning the original timestamp keeps the replaced samples on the capture
                // clock.
                captureTimestampNs
            }
            .createAudioDeviceModule()
        factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(adm)
            // Hardware encoders + decoders where the device has them.
            .setVideoEncoderFactory(
                DefaultVideoEncoderFactory(eglBase.eglBaseContext, /* enableIntelVp8Encoder */ true, /* enableH264HighProfile */ true)
            )
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()
        // Reconnect watchdog: if we should be streaming but aren't connected and the
        // last attempt is more than 2.5s old, force a fresh connect.
        scope.launch {
            while (true) {
                delay(1_000)
                // The 2.5 s gap is longer than connect's 1.5 s storm guard, so a forced reconnect
                // is never suppressed.
                if (wantStream && !isStreaming &&
                    SystemClock.elapsedRealtime() - lastConnectMs > 2_500) {
                    Log.w(TAG, "watchdog: not connected — forcing reconnect")
                    main.post { connect() }
                }
            }
        }
        // ABR tick: every 2s read the link stats and drive the rung.
        // Skipped when not streaming.
        scope.launch {
            while (true) {
                delay(2_000)
                // runCatching keeps one failed stats read from ending the loop.
                if (wantStream && isStreaming) runCatching { sampleAbr() }
            }
        }
        startKeepaliveLoop()
    }

    /** AudioDeviceModule pull callback (audio thread): read the device playback mix
     *  into the buffer. Does nothing when no playback capture is recording. */
    private fun fillPlayback(buf: ByteBuffer, bytesRead: Int) {
        val rec = playbackRecord ?: return
        try {
            // When the capture isn't recording, the buffer is returned untouched and keeps the
            // recorded samples.
            if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) return
            // clear() resets the position so the read overwrites the buffer from the start,
            // replacing the recorded samples with bytesRead bytes of playback mix.
            buf.clear()
            rec.read(buf, bytesRead, AudioRecord.READ_BLOCKING)
        } catch (_: Exception) {}
    }

    /** Install a playback capture on the projection. Needs API 29+; any failure
     *  is logged and leaves the audio without playback samples. */
    private fun startPlaybackCapture(mp: android.media.projection.MediaProjection?) {
        if (mp == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return
        }
        try {
            val cfg = android.media.AudioPlaybackCaptureConfiguration.Builder(mp)
                .addMatchingUsage(android.media.AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(android.media.AudioAttributes.USAGE_GAME)
                .build()
            val fmt = android.media.AudioFormat.Builder()
                .setEncoding(android.media.AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(48_000)
                .setChannelMask(android.media.AudioFormat.CHANNEL_IN_MONO)
                .build()
            val minBuf = AudioRecord.getMinBufferSize(
                48_000, android.media.AudioFormat.CHANNEL_IN_MONO,
                android.media.AudioFormat.ENCODING_PCM_16BIT
            )
            val rec = AudioRecord.Builder()
                .setAudioPlaybackCaptureConfig(cfg)
                .setAudioFormat(fmt)
                .setBufferSizeInBytes(minBuf.coerceAtLeast(4096) * 2)
                .build()
            rec.startRecording()
            playbackRecord = rec
            Log.i(TAG, "playback audio capture started")
        } catch (e: Exception) {
            Log.w(TAG, "playback capture failed: ${e.message}")
        }
    }

    /** Height of the current capture. */
    val currentHeight: Int
        get() = capH

    /**
     * Wrap the real [CapturerObserver] with one that caches the most recent
     * frame as an I420 buffer for the keepalive loop.
     */
    private fun keepaliveObserver(inner: CapturerObserver): CapturerObserver = object : CapturerObserver {
            override fun onCapturerStarted(success: Boolean) {
                inner.onCapturerStarted(success)
            }

            override fun onCapturerStopped() {
                inner.onCapturerStopped()
            }

            override fun onFrameCaptured(frame: VideoFrame) {
                val now = SystemClock.elapsedRealtime()
                synchronized(frameLock) {
                    lastSnapshot?.release()
                    // toI420 returns a new buffer with its own reference, which must be released
                    // when it is replaced or at stop(); the captured frame is still passed on
                    // unchanged.
                    lastSnapshot = frame.buffer.toI420()
                    lastSnapshotRotation = frame.rotation
                    lastSnapshotTakenMs = now
                    lastRealFrameMs = now
                    lastFedMs = now
                }
                inner.onFrameCaptured(frame)
            }
        }

    /**
     * Keepalive loop. If the encoder hasn't been fed for 80ms or more, replay
     * [lastSnapshot] with a fresh `timestampNs`, so a static screen still
     * produces a steady frame cadence.
     */
    private fun startKeepaliveLoop() {
        scope.launch {
            while (true) {
                delay(50)
                if (!wantStream || !isStreaming) continue
                val now = SystemClock.elapsedRealtime()
                // The loop wakes every 50 ms, so on a static screen a replay lands about every 100
                // ms (the first wake at 50 ms is under 80), roughly 10 fps.
                if (now - lastFedMs >= 80) synchronized(frameLock) {
                    val vs = videoSource ?: return@synchronized
                    vs.capturerObserver ?: return@synchronized
                    val src = lastSnapshot ?: return@synchronized  // no frame yet — nothing to replay

                    // Fresh VideoFrame with a current timestamp, fed straight into the source's observer.
                    src.retain()
                    val frame = VideoFrame(src, lastSnapshotRotation, System.nanoTime())
                    lastFedMs = now
                    runCatching { vs.capturerObserver!!.onFrameCaptured(frame) }
                    frame.release()
                }
            }
        }
    }

    // ---------------- public API ----------------

    /** Start capture + connect. */
    fun start(
        resultCode: Int,
        data: Intent,
        whipUrl: String,
        width: Int = 1920,
        height: Int = 1080,
        fps: Int = 30,
        bitrateBps: Int = 6_000_000,
    ): Boolean {
        // The same Intent object means the same consent, so the existing capture can be reused.
        val newConsent = System.identityHashCode(data)
        // A capture already exists: reuse it for the same consent, rebuild it for a new one.
        if (videoTrack != null) {
            if (newConsent == consentId) {
                this@WebRtcStreamer.whipUrl = whipUrl
                wantStream = true
                connect()
                return true
            }
            Log.i(TAG, "fresh consent — rebuilding capture from scratch")
            // stop() resets consentId to 0; the new value is stored just below.
            stop()
        }
        return try {
            consentId = newConsent
            this@WebRtcStreamer.whipUrl = whipUrl
            fpsTarget = fps
            // The caller's bitrate is the ceiling adaptive may climb to.
            abrCeilingKbps = bitrateBps / 1000
            // Every start begins on rung 2: 1280x720, 2_200_000 bps video and 96_000 bps audio.
            // bitrateBps only sets the ceiling: 6_000_000 gives 6000 kbps, which allows rung 0.
            abrIndex = 2                    // adaptive starts at 720p
            abrGood = 0; abrBad = 0
            val rung = ladder[2]
            capW = rung.w
            capH = rung.h
            bitrate = rung.kbps * 1000
            audioBitrate = rung.aKbps * 1000
            wantStream = true
            onStatus("connecting")

            capturer = ScreenCapturerAndroid(data, object : android.media.projection.MediaProjection.Callback() {
                override fun onStop() {
                    // The OS ended the capture out from under us; tear the whole
                    // cast down cleanly instead of leaving a black stream.
                    Log.w(TAG, "projection stopped")
                    val wasStreaming = wantStream
                    stop()
                    CastRuntime.setProjectionResult(null)
                    // Take the foreground service down too.
                    runCatching { ProjectionService.stop(context) }
                    // wantStream is read before stop() clears it, so onProjectionLost only fires
                    // when streaming was wanted.
                    if (wasStreaming) main.post { onProjectionLost() }
                }
            })
            // true marks the source as a screencast.
            videoSource = factory.createVideoSource(true)
            helper = SurfaceTextureHelper.create("CaptureThread", eglBase.eglBaseContext)
            // Wrap the source's CapturerObserver so the last frame is cached for the keepalive loop.
            capturer!!.initialize(helper, context, KeepaliveObserver(videoSource!!.capturerObserver, this))
            capturer!!.startCapture(capW, capH, fps)
            videoTrack = factory.createVideoTrack("video", videoSource)

            // ---- audio (Opus over WebRTC) ----
            try {
                // Attach playback capture to the capturer's projection.
                val sc = capturer as? ScreenCapturerAndroid
                // A null projection or an API below 29 just skips playback capture.
                startPlaybackCapture(sc?.mediaProjection)
                // No echo cancellation, gain control, noise suppression or filtering on the playback mix.
                val audioConstraints = MediaConstraints().apply {
                    mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "false"))
                    mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "false"))
                    mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "false"))
                    mandatory.add(MediaConstraints.KeyValuePair("googHighpassFilter", "false"))
                    mandatory.add(MediaConstraints.KeyValuePair("googTypingNoiseDetection", "false"))
                }
                audioSource = factory.createAudioSource(audioConstraints)
                audioTrack = factory.createAudioTrack("audio", audioSource)
            } catch (e: Exception) {
                // Never lose video over audio.
                Log.w(TAG, "audio setup failed (video continues): ${e.message}")
            }

            connect()
            true
        } catch (e: Exception) {
            Log.e(TAG, "webrtc start failed", e)
            // Release whatever start() allocated before the failure.
            runCatching { stop() }
            onStatus("error: ${e.message}")
            false
        }
    }

    /** (Re)establish the peer connection. Safe to call repeatedly (reconnects).
     *  WHIP is one-shot: each connect builds a fresh offer. */
    private fun connect() {
        // All connection state is changed on the main thread; calls from the IO scope are
        // re-posted there.
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post { connect() }; return }
        if (!wantStream) return
        val vt = videoTrack ?: run { TempleLog.w(TAG, "connect skipped — no capture track yet"); return }
        val now = SystemClock.elapsedRealtime()
        // The 1.5 s storm guard only applies once a peer connection exists; the watchdog waits 2.5
        // s, and scheduleReconnect clears lastConnectMs, so their retries always get past this guard.
        if (pc != null && now - lastConnectMs < 1_500) return // suppress storms
        lastConnectMs = now

        disposePc()
        // The observer closures capture seq; any bump by a later connect, pause or stop makes
        // their callbacks return early.
        val seq = ++sessionSeq
        lastFramesSent = 0; lastFps = 0; stallNudged = false
        lastPacketsSent = 0; lastPacketsLost = 0
        // The stats counters start again on the new peer connection, so the deltas and the loss
        // window must start from zero too.
        lossWindowSent = 0; lossWindowLost = 0

        // No STUN/TURN servers.
        val iceServers = emptyList<PeerConnection.IceServer>()
        val config = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        val obs = object : PeerConnection.Observer {
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {
                // Without trickle ICE the offer must carry every candidate, so it is sent only
                // once gathering is complete. With no ICE servers these are only local candidates.
                if (seq != sessionSeq) return
                // The offer goes out once gathering is complete (no trickle ICE).
                if (state == PeerConnection.IceGatheringState.COMPLETE) scope.launch { sendOffer() }
            }

            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
                if (seq != sessionSeq) return
                when (newState) {
                    PeerConnection.PeerConnectionState.CONNECTED -> {
                        isStreaming = true
                        reconnectFails = 0
                        onStatus("streaming")
                    }
                    PeerConnection.PeerConnectionState.DISCONNECTED -> {
                        // Give the connection a grace period to recover on its own.
                        main.postDelayed({
                            if (seq == sessionSeq &&
                                pc?.connectionState() != PeerConnection.PeerConnectionState.CONNECTED) {
                                isStreaming = false
                                onStatus("reconnecting"); scheduleReconnect()
                            }
                        }, ICE_DISCONNECT_GRACE_MS)
                    }
                    PeerConnection.PeerConnectionState.FAILED -> {
                        isStreaming = false
                        onStatus("reconnecting"); scheduleReconnect()
                    }
                    else -> {}
                }
            }

            override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {}
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceCandidate(candidate: IceCandidate?) {}
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
            override fun onAddStream(stream: MediaStream?) {}
            override fun onRemoveStream(stream: MediaStream?) {}
            override fun onDataChannel(channel: DataChannel?) {}
            override fun onRenegotiationNeeded() {}
        }
        val p = factory.createPeerConnection(config, WebRtcConnObserver(seq, this))
        if (p == null) {
            TempleLog.e(TAG, "createPeerConnection returned null — factory exhausted?")
            onStatus("error: no pc"); return
        }
        pc = p

        // ---- video + audio sender tracks ----
        p.addTrack(vt, listOf("templecast"))
        // Audio is added only when its setup succeeded and a failure to add it is ignored, so
        // video still goes out.
        audioTrack?.let { at -> runCatching { p.addTrack(at, listOf("templecast")) } }

        // Send-only.
        p.transceivers.forEach { it.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY) }

        // ---- cap the senders BEFORE createOffer ----
        runCatching {
            p.senders.firstOrNull { it.track()?.kind() == MediaStreamTrack.VIDEO_TRACK_KIND }?.let { sender ->
                sender.setParameters(sender.parameters.apply {
                    degradationPreference = RtpParameters.DegradationPreference.BALANCED
                    encodings.forEach { e ->
                        e.maxBitrateBps = bitrate
                        // Example: 2_200_000 bps gives a floor of 733_333; 5_000_000 bps would
                        // give 1_666_666, capped to 1_000_000.
                        e.minBitrateBps = (bitrate / 3).coerceAtMost(1_000_000)
                        e.maxFramerate = fpsTarget
                    }
                })
            }
            // Cap the outbound audio at the rung's audio bitrate.
            p.senders.firstOrNull { it.track()?.kind() == MediaStreamTrack.AUDIO_TRACK_KIND }?.let { sender ->
                sender.setParameters(sender.parameters.apply {
                    encodings.forEach { e -> e.maxBitrateBps = audioBitrate }
                })
            }
        }

        // ---- createOffer ----
        p.createOffer(
            object : SdpObserverAdapter() {
                override fun onCreateSuccess(desc: SessionDescription) {
                    // Munge the offer: H.264 only for video, Opus first for audio.
                    val mungedOffer = SessionDescription(
                        desc.type,
                        preferOpus(preferH264(desc.description)),
                    )
                    // Setting the local description starts ICE gathering, whose completion sends
                    // the offer.
                    p.setLocalDescription(SdpObserverAdapter(), mungedOffer)
                }
            },
            MediaConstraints(),
        )
    }

    /** Keep only H.264 (and the payload types whose apt= points at it) in m=video, drop
     *  the other codecs' rtpmap/fmtp/rtcp-fb lines, and add x-google bitrate bounds to
     *  the H.264 fmtp lines. Returns the SDP unchanged when there is no H.264. */
    private fun preferH264(sdp: String): String = try {
        val lines = sdp.replace("\r\n", "\n").split("\n").toMutableList()
        val vIdx = lines.indexOfFirst { it.startsWith("m=video ") }
        // No m=video section leaves the SDP unchanged.
        if (vIdx < 0) { sdp } else {
            // map every payload type to its codec and collect the H264 ones
            val rtpmap = Regex("^a=rtpmap:(\\d+) ([A-Za-z0-9.\\-]+)/.*")
            val aptPt = Regex("^a=fmtp:(\\d+) apt=(\\d+)")
            val codecs = LinkedHashSet<String>()
            val ptToCodec = HashMap<String, String>()
            for (ln in lines) {
                rtpmap.find(ln)?.let { m -> ptToCodec[m.groupValues[1]] = m.groupValues[2].uppercase() }
            }
            // Every H.264 payload type is kept, so all of its profiles are offered.
            for ((pt, c) in ptToCodec) if (c == "H264") codecs.add(pt)
            if (codecs.isEmpty()) { sdp } else {
                // payload types whose apt= points at an H264 payload type
                val want = codecs.toMutableSet()
                // An fmtp with apt= links a payload type (such as RTX) to another; those linked to
                // H.264 are kept with it.
                for (ln in lines) { aptPt.find(ln)?.let { m -> if (m.groupValues[2] in codecs) want.add(m.groupValues[1]) } }
                // m=video keeps only the wanted payload types
                val parts = lines[vIdx].split(" ").toMutableList()
                // The first three tokens of an m= line are media, port and protocol; the rest are
                // payload types.
                val head = parts.take(3)
                val rest = parts.drop(3).filter { it in want }
                lines[vIdx] = (head + rest).joinToString(" ")
                // drop the attribute lines of unwanted payload types
                val lineRegex = Regex("^a=(rtpmap|fmtp|rtcp-fb):(\\d+)")
                // A line is kept unless it is a per-payload-type attribute whose payload type is
                // not wanted.
                val kept = lines.filter { ln -> val m = lineRegex.find(ln); m == null || m.groupValues[2] in want }.toMutableList()
                // add x-google bitrate bounds to each H264 fmtp
                for (pt in codecs) {
                    val fmtpIdx = kept.indexOfFirst { it.startsWith("a=fmtp:$pt ") }
                    if (fmtpIdx >= 0) {
                        val fmtp = kept[fmtpIdx]
                        // An fmtp that already carries x-google-start-bitrate is left as is, so
                        // the bounds are never appended twice.
                        if (!fmtp.contains("x-google-start-bitrate")) {
                            kept[fmtpIdx] = "$fmtp;x-google-start-bitrate=2500;x-google-min-bitrate=300;x-google-max-bitrate=12000"
                        }
                    } else {
                        // no fmtp for this payload type — add one right after its rtpmap
                        val rtpmapIdx = kept.indexOfFirst { it.startsWith("a=rtpmap:$pt ") }
                        if (rtpmapIdx >= 0) kept.add(rtpmapIdx + 1, "a=fmtp:$pt x-google-start-bitrate=2500;x-google-min-bitrate=300;x-google-max-bitrate=12000")
                    }
                }
                // Input was normalised to LF above; joining with CRLF restores SDP line endings,
                // and the trailing empty element restores the final CRLF.
                kept.joinToString("\r\n")
            }
        }
    } catch (e: Exception) {
        Log.w(TAG, "preferH264 munge failed: ${e.message}"); sdp
    }

    /** Move Opus to the front of m=audio and give it a stereo fmtp line
     *  (`stereo=1;sprop-stereo=1;maxaveragebitrate=128000;...`), replacing an existing
     *  one or inserting it after the rtpmap. Returns the SDP unchanged without Opus. */
    private fun preferOpus(sdp: String): String = try {
        val lines = sdp.replace("\r\n", "\n").split("\n").toMutableList()
        val aIdx = lines.indexOfFirst { it.startsWith("m=audio ") }
        if (aIdx < 0) sdp else {
            val opusPt = lines.firstNotNullOfOrNull { ln ->
                Regex("^a=rtpmap:(\\d+) opus/", RegexOption.IGNORE_CASE).find(ln)?.groupValues?.get(1)
            } ?: return sdp
            // reorder m=audio pts: move opusPt to the front
            val parts = lines[aIdx].split(" ").toMutableList()
            if (parts.size > 3) {
                val rest = parts.drop(3).toMutableList()
                // Reordering happens only when Opus is listed in m=audio.
                if (rest.remove(opusPt)) {
                    rest.add(0, opusPt)
                    lines[aIdx] = (parts.take(3) + rest).joinToString(" ")
                }
            }
            // Replace Opus' fmtp in place, or insert it after the rtpmap if there is none.
            val stereoFmtp = "a=fmtp:$opusPt stereo=1;sprop-stereo=1;maxaveragebitrate=128000;maxplaybackrate=48000;useinbandfec=1;usedtx=0"
            val fmtpIdx = lines.indexOfFirst { it.startsWith("a=fmtp:$opusPt ") }
            if (fmtpIdx < 0) {
                val rtpmapIdx = lines.indexOfFirst { it.startsWith("a=rtpmap:$opusPt ") }
                if (rtpmapIdx >= 0) lines.add(rtpmapIdx + 1, stereoFmtp)
            } else lines[fmtpIdx] = stereoFmtp
            lines.joinToString("\r\n")
        }
    } catch (e: Exception) {
        Log.w(TAG, "preferOpus munge failed: ${e.message}"); sdp
    }

    /** Post a reconnect with backoff so a hiccup retries quickly but a sustained outage
     *  doesn't hammer the endpoint (200, 500, 1000, 2000, 2000… ms). */
    internal fun scheduleReconnect() {
        if (!wantStream) return
        // Gives 200 ms on the first failure, then 500, 1000, 2000 ms; the shift is capped at 3, so
        // every later attempt waits 2000 ms.
        val delay = if (reconnectFails == 0) 200L else minOf(2_000L, (1L shl minOf(reconnectFails, 3)) * 250L)
        reconnectFails++
        // lastConnectMs is cleared so connect()'s storm guard lets this backed-off retry through.
        main.postDelayed({ if (wantStream && !isStreaming) { lastConnectMs = 0L; connect() } }, delay)
    }

    /**
     * WHIP publish: POST the local offer SDP as `application/sdp` to the WHIP
     * endpoint, set the answer from the response body as the remote description,
     * and remember the `Location` for the teardown DELETE.
     *
     * A rejected publish (not 200/201) or any failure reports "reconnecting" and
     * schedules a reconnect with backoff.
     */
    internal fun sendOffer() {
        var conn: HttpURLConnection? = null
        try {
            // Read after gathering completes, so this description already contains the gathered
            // candidates.
            val local = pc?.localDescription ?: return
            scope.launch { deleteWhipResource() }   // drop a stale resource before re-POSTing

            conn = (URL(whipUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/sdp")
                connectTimeout = 5_000
                readTimeout = 5_000
            }
            conn.outputStream.use { it.write(local.description.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // WHIP answers a successful publish with 201 Created; 200 is accepted as well.
            if (code != 201 && code != 200) {
                TempleLog.e(TAG, "WHIP publish rejected: HTTP $code at $whipUrl")
                onStatus("reconnecting"); scheduleReconnect()
                return
            }
            // Remember the resource URL for DELETE-on-teardown, resolved against the request so a relative Location still works.
            whipResource = conn.getHeaderField("Location")?.let {
                // A malformed Location leaves whipResource null, so no teardown DELETE is sent for
                // this session.
                runCatching { URL(URL(whipUrl), it).toString() }.getOrNull()
            }
            val answerSdp = conn.inputStream.bufferedReader().readText()
            val remote = SessionDescription(SessionDescription.Type.ANSWER, answerSdp)
            pc?.setRemoteDescription(SdpObserverAdapter(), remote)
            TempleLog.i(TAG, "WHIP answer set ($code)")
            // Runs once per answer; the nudge it schedules fires only if no frame has been encoded
            // 2.5 s later.
            forceKeyframe()
        } catch (e: Exception) {
            TempleLog.e(TAG, "WHIP send failed to $whipUrl: ${e.message}")
            onStatus("reconnecting"); scheduleReconnect()
        } finally {
            // Every publish, answered, rejected or failed, releases its connection.
            conn?.disconnect()
        }
    }

    /** WHIP can't request a keyframe over the wire: if 2.5s after the answer we're
     *  connected but no frames have been encoded, re-apply the capture format once so
     *  the encoder restarts with an IDR. */
    private fun forceKeyframe() {
        val sc = capturer as? ScreenCapturerAndroid ?: return
        main.postDelayed({
            if (wantStream && isStreaming && lastFramesSent <= 0) {
                Log.i(TAG, "connected but no frames yet — nudging capture once for an IDR")
                // Stamping the change time makes ABR wait out the cooldown before it also changes
                // the resolution.
                lastResChangeMs = SystemClock.elapsedRealtime()
                runCatching { sc.changeCaptureFormat(capW, capH, fpsTarget) }
            }
        }, 2_500)
    }

    /** Set the picture quality. `rung`="auto" hands control back to ABR with
     *  bitrateKbps as the ceiling, "low" does the same with an 800 kbps ceiling, and
     *  any other rung stands ABR down and applies the exact width×height/bitrate. */
    fun setQuality(width: Int, height: Int, bitrateKbps: Int, rung: String) {
        if (rung == "auto") {
            autoAbr = true
            abrCeilingKbps = bitrateKbps
            // Double.MAX_VALUE as the estimate with zero loss and rtt sends decideAbr down the
            // clean path, where it jumps straight to the ceiling rung, or the coerce pulls it down
            // to it.
            main.post { decideAbr(Double.MAX_VALUE, 0.0, 0.0) }   // re-evaluate the rung at once
        } else if (rung == "low") {
            autoAbr = true
            abrCeilingKbps = 800
            main.post { decideAbr(Double.MAX_VALUE, 0.0, 0.0) }
        } else {
            autoAbr = false
            main.post { applyExact(width, height, bitrateKbps) }
        }
        Log.i(TAG, "quality -> rung=$rung ${width}x$height @ ${bitrateKbps}kbps (auto=$autoAbr)")
    }

    /** Hold an explicit width/height/bitrate; the audio bitrate follows the video kbps. */
    private fun applyExact(width: Int, height: Int, bitrateKbps: Int) {
        bitrate = bitrateKbps * 1000
        // Example: 3000 kbps gives 96_000 bps audio.
        audioBitrate = audioFor(bitrateKbps)
        if (capW != width || capH != height) {
            capW = width; capH = height
            lastResChangeMs = SystemClock.elapsedRealtime()
            runCatching { (capturer as? ScreenCapturerAndroid)?.changeCaptureFormat(width, height, fpsTarget) }
        }
        runCatching {
            pc?.senders?.firstOrNull { it.track()?.kind() == "video" }?.let { sender ->
                sender.setParameters(sender.parameters.apply {
                    degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION
                    encodings.forEach { e ->
                        e.maxBitrateBps = bitrate
                        // A manual preset keeps its resolution and a floor of 70% of its bitrate,
                        // e.g. 3000 kbps allows down to 2100 kbps.
                        e.minBitrateBps = (bitrate * 0.7).toInt()
                        e.maxFramerate = fpsTarget
                    }
                })
            }
            pc?.senders?.firstOrNull { it.track()?.kind() == "audio" }?.let { sender ->
                sender.setParameters(sender.parameters.apply {
                    encodings.forEach { e -> e.maxBitrateBps = audioBitrate }
                })
            }
        }
        Log.i(TAG, "MANUAL -> ${width}x${height} @ ${bitrateKbps}k v / ${audioBitrate/1000}k a")
    }

    // ---------------- adaptive quality (ABR) ----------------
    /** Read the link stats (send-bandwidth estimate, loss, rtt, fps), update the
     *  exposed figures and stall/strain state, and let the ABR decide when auto. */
    private fun sampleAbr() {
        val p = pc ?: return
        p.getStats { report ->
            var estBps = -1.0
            var videoFps = 0.0
            var localFramesSent = 0L
            var remoteLossPct = 0.0
            var rttS = 0.0
            var packetsSent = 0L
            var packetsLostR = 0L
            for (s in report.statsMap.values) {
                val m = s.members
                when (s.type) {
                    "candidate-pair" -> if ((m["nominated"] as? Boolean == true) || (m["state"] as? String == "succeeded")) {
                        (m["availableOutgoingBitrate"] as? Number)?.let { estBps = it.toDouble() }
                    }
                    "remote-inbound-rtp" -> {
                        (m["fractionLost"] as? Number)?.let { remoteLossPct = maxOf(remoteLossPct, it.toDouble()) }
                        (m["roundTripTime"] as? Number)?.let { rttS = maxOf(rttS, it.toDouble()) }
                        (m["packetsLost"] as? Number)?.let { packetsLostR = maxOf(packetsLostR, it.toLong()) }
                    }
                    "outbound-rtp" -> if (m["kind"] == "video") {
                        (m["framesPerSecond"] as? Number)?.let { videoFps = it.toDouble() }
                        (m["framesEncoded"] as? Number)?.let { localFramesSent = it.toLong() }
                        (m["packetsSent"] as? Number)?.let { packetsSent = it.toLong() }
                    }
                }
            }
            val estKnown = estBps > 0
            if (estKnown) lastEstimateKbps = (estBps / 1000).toInt()
            if (rttS > 0) lastRttMs = (rttS * 1000).toInt()
            val fps = videoFps.toInt()
            if (videoFps > 0) lastFps = fps

            // If nothing has ever been encoded CAPTURE_STALL_MS after connect, the capture
            // isn't feeding — restart it once, with a fresh virtual display on the same projection
            // (stopping the capture would end the projection and its playback audio for good).
            val nowTick = SystemClock.elapsedRealtime()
            // lastFramesSent keeps the last positive count; connect() resets it to 0, so the stall
            // check works per session.
            if (localFramesSent > 0) lastFramesSent = localFramesSent
            else if (isStreaming && !stallNudged && lastFramesSent == 0L &&
                nowTick - lastConnectMs > CAPTURE_STALL_MS) {
                stallNudged = true
                TempleLog.w(TAG, "no frames ever encoded ${CAPTURE_STALL_MS}ms after connect — restarting screen capture once")
                main.post {
                    lastResChangeMs = SystemClock.elapsedRealtime()   // avoid ABR also changing mid-restart
                    runCatching {
                        (capturer as? ScreenCapturerAndroid)?.changeCaptureFormat(capW, capH, fpsTarget)
                    }
                }
            }

            // Periodic link summary for the log.
            val logLinkSummary = {
                val s = if (estKnown) (estBps / 1000).toInt() else -1
                fun x(v: Double) = "%.1f".format(v)
                TempleLog.i(TAG, "link: est=${s}kbps loss=${x(remoteLossPct * 100)}% rtt=${(rttS * 1000).toInt()}ms fps=${fps} sending=${bitrate/1000}kbps at ${capW}x${capH} (rung $abrIndex/${ladder.size - 1}, auto=$autoAbr)")
            }
            // Strain latch for manual high-bitrate presets: 3 consecutive samples with
            // heavy loss or high rtt latch it, a clean sample resets it.
            val strainEvidence = !autoAbr && bitrate >= 2_500_000 &&
                (remoteLossPct > 0.08 || rttS * 1000 > 700)
            // The count stops at 3 so it never overflows; three strained samples in a row latch
            // strained, and one clean sample clears it.
            strainSamples = if (strainEvidence) (strainSamples + 1).coerceAtMost(3) else 0
            strained = strainSamples >= 3
            // The link summary is logged every 15th sample, about every 30 s at the 2 s tick.
            if (++healthTick % 15 == 0) logLinkSummary()
            // The estimate is only trusted while frames are actually going out.
            val estKbps = if (estKnown && fps >= 2) estBps / 1000.0 else Double.MAX_VALUE

            // Loss ratio over a window of at least 30 sent packets, from per-sample deltas.
            var loss = 0.0
            // Deltas are clamped at 0 so a counter that goes backwards does not produce negative
            // loss.
            val sentDelta = (packetsSent - lastPacketsSent).coerceAtLeast(0)
            val lostDelta = (packetsLostR - lastPacketsLost).coerceAtLeast(0)
            lastPacketsSent = packetsSent
            lastPacketsLost = packetsLostR
            lossWindowSent += sentDelta
            lossWindowLost += lostDelta
            if (lossWindowSent >= 30) {
                // Loss counts against sent plus lost: 40 sent and 4 lost gives 4 / 44 ≈ 0.091,
                // which is the moderate band in decideAbr. Below 30 sent packets loss stays 0 and
                // the window keeps accumulating.
                loss = lossWindowLost.toDouble() / (lossWindowSent + lossWindowLost)
                lossWindowSent = 0; lossWindowLost = 0
            }

            // decideAbr runs on the main thread, the same thread as connect and the rung changes.
            if (autoAbr) main.post { decideAbr(estKbps, loss, rttS * 1000.0) }   // manual holds, auto adapts
        }
    }

    /** Pick the rung from loss, rtt and the bandwidth estimate. Heavy loss / rtt drops
     *  two rungs on the second bad sample, moderate trouble drops one after two
     *  samples, and a clean sample with enough estimate headroom climbs back toward
     *  the ceiling rung. */
    private fun decideAbr(estKbps: Double, loss: Double, rttMs: Double) {
        // The ceiling rung is the first (largest) rung whose video kbps fits under abrCeilingKbps,
        // e.g. 6000 gives rung 0, 2500 gives rung 2 (2200), 800 gives rung 5 (600); a ceiling
        // below 350 finds none and falls back to the last rung.
        val floor = ladder.indexOfFirst { it.kbps <= abrCeilingKbps }.let { if (it < 0) ladder.size - 1 else it }
        val before = abrIndex
        // Heavy trouble needs two samples in a row: the first only sets abrBad to 1, the second
        // drops two rungs. A moderate sample after a heavy one finds abrBad at 1 and drops one
        // rung at once.
        if (loss > 0.15 || rttMs > 1200.0) {
            abrGood = 0
            // abrGood = -1 means the first clean sample after a drop only brings the counter back
            // to 0, so the climb path (which needs ++abrGood >= 1) waits for a second clean sample
            // before stepping up.
            if (abrBad >= 1) { abrIndex = (abrIndex + 2).coerceAtMost(ladder.size - 1); abrBad = 0; abrGood = -1 }
            else abrBad = 1
        } else if (loss > 0.08 || rttMs > 700.0) {
            abrGood = 0
            if (++abrBad >= 2) { abrIndex = (abrIndex + 1).coerceAtMost(ladder.size - 1); abrBad = 0; abrGood = -1 }
        } else if (loss < 0.02) {
            // Climb one rung when the estimate covers it; jump to the ceiling rung (or two
            // rungs) when there is more headroom.
            abrBad = 0
            val up = (abrIndex - 1).coerceAtLeast(floor)
            // Example at rung 3 (1400) with ceiling rung 0: an estimate of 2310 or more climbs to
            // rung 2; 4160 or more (3200 × 1.3) jumps to rung 1; 6000 or more (5000 × 1.2) goes
            // straight to rung 0.
            if (up < abrIndex && estKbps >= ladder[up].kbps * 1.05) { if (++abrGood >= 1) {
                abrIndex = if (estKbps >= ladder[floor].kbps * 1.2) floor else {
                    val jump = (abrIndex - 2).coerceAtLeast(floor)
                    if (jump < up && estKbps >= ladder[jump].kbps * 1.3) jump else up
                }
                abrGood = 0
            } } else abrGood = 0
        } else abrBad = 0
        // Also pulls the index down when the ceiling was lowered, e.g. a "low" setQuality from
        // rung 2 lands on rung 5.
        abrIndex = abrIndex.coerceIn(floor, ladder.size - 1)
        // Comparing capW as well as the index re-applies a rung whose resolution change was held
        // back by the cooldown, even when the index did not move.
        if (abrIndex == before && capW == ladder[abrIndex].w) return   // nothing to change
        applyRung(ladder[abrIndex])
    }

    /** Switch to rung [r]. The bitrate change is applied immediately. A capture
     *  RESOLUTION change is rate-limited to one per `resChangeCooldownMs` (every change
     *  flushes the encoder + forces an IDR); growing is allowed after half of it. */
    private fun applyRung(r: Rung) {
        bitrate = r.kbps * 1000
        audioBitrate = r.aKbps * 1000

        val now = SystemClock.elapsedRealtime()
        // Shrinking waits the full 8 s since the last resolution change; growing needs only 4 s.
        val gate: Long = if (r.w > capW) resChangeCooldownMs / 2 else resChangeCooldownMs
        if ((capW != r.w || capH != r.h) && (now - lastResChangeMs) >= gate) {
            lastResChangeMs = now
            capW = r.w; capH = r.h
            runCatching { (capturer as? ScreenCapturerAndroid)?.changeCaptureFormat(r.w, r.h, fpsTarget) }
        }
        runCatching {
            pc?.senders?.firstOrNull { it.track()?.kind() == "video" }?.let { sender ->
                sender.setParameters(sender.parameters.apply {
                    degradationPreference = RtpParameters.DegradationPreference.BALANCED
                    encodings.forEach { e ->
                        e.maxBitrateBps = bitrate
                        e.minBitrateBps = (bitrate / 3).coerceAtMost(1_000_000)
                        e.maxFramerate = fpsTarget
                    }
                })
            }
            pc?.senders?.firstOrNull { it.track()?.kind() == "audio" }?.let { sender ->
                sender.setParameters(sender.parameters.apply {
                    encodings.forEach { e -> e.maxBitrateBps = audioBitrate }
                })
            }
        }
        TempleLog.i(TAG, "ABR -> ${r.w}x${r.h} @ ${r.kbps}k v / ${r.aKbps}k a (ceiling ${abrCeilingKbps}k, capture now ${capW}x${capH})")
    }

    private fun disposePc() {
        // pc is cleared before close so nothing reads a connection that is being torn down; close
        // comes before dispose.
        pc?.let { p -> pc = null; runCatching { p.close() }; runCatching { p.dispose() } }
    }

    /** Pause = tear down the connection but keep capture so resume is fast. */
    fun pause() {
        // Bumping sessionSeq makes callbacks from the old connection ignore themselves.
        wantStream = false; isStreaming = false; sessionSeq++
        disposePc()
        scope.launch { deleteWhipResource() }   // off main: DELETE is network
        onStatus("paused")
    }

    fun resume(): Boolean {
        if (videoTrack == null) return false
        wantStream = true
        connect()
        return true
    }

    fun stop() {
        wantStream = false; isStreaming = false; consentId = 0; sessionSeq++
        scope.launch { deleteWhipResource() }   // off main: DELETE is network
        // Cancel anything that could fire after teardown and touch a disposed native object.
        main.removeCallbacksAndMessages(null)
        // Capture stops before the source and track are disposed so no new frame reaches a
        // disposed source.
        runCatching { capturer?.stopCapture() }
        disposePc()
        runCatching { playbackRecord?.stop(); playbackRecord?.release() }; playbackRecord = null
        runCatching { audioTrack?.dispose() }; audioTrack = null
        runCatching { audioSource?.dispose() }; audioSource = null
        // Each handle is nulled after dispose so a stray call can't reuse it.
        runCatching { videoTrack?.dispose() }; videoTrack = null
        // videoSource is disposed under frameLock because the keepalive reads it inside that lock.
        synchronized(frameLock) { runCatching { videoSource?.dispose() }; videoSource = null }
        runCatching { capturer?.dispose() }; capturer = null
        runCatching { helper?.dispose() }; helper = null
        // Released under the lock so the keepalive can't retain a buffer that is being freed.
        synchronized(frameLock) { lastSnapshot?.release(); lastSnapshot = null }
        onStatus("idle")
    }

    fun release() {
        stop()
        // stop() runs first so every track and source is disposed before the factory that created
        // them.
        runCatching { factory.dispose() }
        runCatching { eglBase.release() }
        // The watchdog, ABR and keepalive loops end with the streamer; the scope is cancelled only
        // after a last teardown DELETE, so the one stop() queued is not dropped.
        scope.launch { deleteWhipResource() }.invokeOnCompletion { scope.cancel() }
    }

    /**
     * DELETE the WHIP resource so the server closes the session. No-op when there's
     * no resource. Called on stop(), pause(), and at the top of sendOffer().
     */
    private fun deleteWhipResource() {
        val url = whipResource ?: return
        // Cleared before the request so a later call finds nothing to delete, even if this one
        // fails.
        whipResource = null
        runCatching {
            (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "DELETE"
                connectTimeout = 2_000
                readTimeout = 2_000
                // Reading responseCode is what actually sends the DELETE; the connection is
                // released even when that fails.
                try { responseCode } finally { disconnect() }   // the result does not matter
            }
        }
    }

    // ---------------- helpers ----------------

    /** Audio bitrate (bps) for a manual video bitrate (kbps). */
    private fun audioFor(kbps: Int): Int = when {
        kbps >= 5000 -> 128_000
        kbps >= 2500 -> 96_000
        kbps >= 1200 -> 64_000
        kbps >= 600  -> 48_000
        else         -> 24_000
    }

    /** Minimal SdpObserver that logs failures; callers override what they need. */
    private open class SdpObserverAdapter : SdpObserver {
        override fun onCreateSuccess(desc: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(s: String) { TempleLog.e(TAG, "sdp create fail: $s") }
        override fun onSetFailure(s: String) { TempleLog.e(TAG, "sdp set fail: $s") }
    }
}
