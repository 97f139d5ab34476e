/* STAND-IN for WebRTC's RtpSender (see PeerConnection.java). */
package org.webrtc;

public class RtpSender {
    public void dispose() {}
}
