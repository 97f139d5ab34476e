/* STAND-IN for WebRTC's media sources (see PeerConnection.java): nothing is captured. */
package org.webrtc;

public class MediaSource {
    public void dispose() {}
}
