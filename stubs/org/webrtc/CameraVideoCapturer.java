/* STAND-IN (see VideoCapturer.java). */
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    /**
     * Both handlers are empty here, whereas WebRTC's declare camera-event and switch-result
     * callbacks.
     */
    interface CameraEventsHandler {}
    interface CameraSwitchHandler {}
    void switchCamera(CameraSwitchHandler handler);
}
