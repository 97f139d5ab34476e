/* STAND-IN for WebRTC's capturers (see PeerConnection.java). */
package org.webrtc;

/**
 * Lacks WebRTC's changeCaptureFormat and isScreencast methods.
 */
public interface VideoCapturer {
    void initialize(SurfaceTextureHelper helper, android.content.Context ctx, CapturerObserver observer);
    void startCapture(int width, int height, int fps);
    void stopCapture() throws InterruptedException;
    void dispose();
}
