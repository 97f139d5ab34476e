/*
 * STAND-IN for WebRTC's Camera2Enumerator (see PeerConnection.java): one front camera whose
 * capturer starts and stops but yields no frames.
 */
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator {
    public Camera2Enumerator(Context ctx) {}
    public String[] getDeviceNames() { return new String[] { "front" }; }
    public boolean isFrontFacing(String name) { return name.equals("front"); }
    public CameraVideoCapturer createCapturer(String name, CameraVideoCapturer.CameraEventsHandler events) {
        return new CameraVideoCapturer() {
            @Override public void initialize(SurfaceTextureHelper h, Context c, CapturerObserver o) {}
            @Override public void startCapture(int w, int h, int fps) {}
            @Override public void stopCapture() {}
            @Override public void dispose() {}
            @Override public void switchCamera(CameraSwitchHandler handler) {}
        };
    }
}
