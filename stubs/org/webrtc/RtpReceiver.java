/* STAND-IN for WebRTC's RtpReceiver (see PeerConnection.java): hands over its remote track. */
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;
    RtpReceiver(MediaStreamTrack track) { this.track = track; }
    public MediaStreamTrack track() { return track; }
}
