/* STAND-IN for WebRTC's MediaStream (see PeerConnection.java): only its id. */
package org.webrtc;

public class MediaStream {
    private final String id;
    MediaStream(String id) { this.id = id; }
    public String getId() { return id; }
}
