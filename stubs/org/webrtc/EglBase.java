/* STAND-IN for WebRTC's EglBase (see PeerConnection.java): no GL context is made. */
package org.webrtc;

public interface EglBase {
    interface Context { long getNativeEglContext(); }
    static EglBase create() {
        return new EglBase() {
            @Override public Context getEglBaseContext() { return () -> 0L; }
            @Override public void release() {}
        };
    }
    Context getEglBaseContext();
    void release();
}
