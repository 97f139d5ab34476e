/* STAND-IN for WebRTC's media tracks (see PeerConnection.java): an id and an enabled flag, no media. */
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private boolean enabled = true;
    MediaStreamTrack(String id) { this.id = id; }
    public String id() { return id; }
    public boolean enabled() { return enabled; }
    public boolean setEnabled(boolean on) { enabled = on; return true; }
    public void dispose() {}
}
