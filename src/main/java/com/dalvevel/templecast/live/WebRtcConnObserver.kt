package com.dalvevel.templecast.live

import com.dalvevel.templecast.state.TempleLog
import kotlinx.coroutines.launch
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpTransceiver

/**
 * PeerConnection ICE events for one [session] (see [WebRtcStreamer.sessionSeq]).
 * Marks the stream live once ICE connects, and triggers a reconnect when the link
 * fails or a transient disconnect doesn't recover within the grace period.
 */
internal class WebRtcConnObserver(private val session: Int, private val streamer: WebRtcStreamer) : PeerConnection.Observer {
        /**
         * Only ICE connection and gathering changes matter here; the other events are ignored.
         */
        override fun onIceCandidate(c: IceCandidate) {}
        override fun onIceCandidatesRemoved(a: Array<IceCandidate>) {}
        override fun onAddStream(s: MediaStream) {}
        override fun onRemoveStream(s: MediaStream) {}
        override fun onDataChannel(d: DataChannel) {}
        override fun onRenegotiationNeeded() {}
        override fun onIceConnectionReceivingChange(b: Boolean) {}
        override fun onSignalingChange(s: PeerConnection.SignalingState) {}
        override fun onTrack(t: RtpTransceiver) {}
        /**
         * A null state falls to the else branch and changes nothing beyond the log line.
         */
        override fun onIceConnectionChange(s: PeerConnection.IceConnectionState?) {
            TempleLog.i("WebRtcStreamer", "ice=$s (session $session)")
            when (s) {
                PeerConnection.IceConnectionState.CONNECTED, PeerConnection.IceConnectionState.COMPLETED -> {
                    streamer.isStreaming = true
                    // A successful connect clears the failure count, so later reconnects start
                    // counting from zero again.
                    streamer.reconnectFails = 0
                    streamer.onStatus("live")
                }
                PeerConnection.IceConnectionState.FAILED, PeerConnection.IceConnectionState.CLOSED -> {
                    streamer.isStreaming = false; streamer.onStatus("reconnecting")
                    streamer.scheduleReconnect()                   // hard-failed: rebuild
                }
                PeerConnection.IceConnectionState.DISCONNECTED -> streamer.main.postDelayed({
                    // Transient loss may recover; reconnect only if still disconnected after the grace period.
                    val live = streamer.pc ?: return@postDelayed
                    // A delayed check from an older session must not tear down the connection that
                    // replaced it, so it acts only while session still matches sessionSeq. If
                    // querying the state throws, it counts as recovered, and nothing happens once
                    // wantStream is false.
                    if (session == streamer.sessionSeq && try { live.iceConnectionState() == PeerConnection.IceConnectionState.DISCONNECTED } catch (e: Throwable) { false } && streamer.wantStream) {
                        streamer.isStreaming = false; streamer.onStatus("reconnecting")
                        streamer.scheduleReconnect()
                    }
                }, streamer.ICE_DISCONNECT_GRACE_MS)
                else -> {}
            }
        }
        override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {
            // Non-trickle: once ICE gathering completes locally, send the offer.
            if (s == PeerConnection.IceGatheringState.COMPLETE) streamer.scope.launch { streamer.sendOffer() }
        }
}
