/* STAND-IN for WebRTC's SurfaceTextureHelper (see PeerConnection.java): no texture or thread. */
package org.webrtc;

public class SurfaceTextureHelper {
    public static SurfaceTextureHelper create(String threadName, EglBase.Context ctx) { return new SurfaceTextureHelper(); }
    public void dispose() {}
}
