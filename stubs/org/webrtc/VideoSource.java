/* STAND-IN (see MediaSource.java): its capturer observer drops every frame. */
package org.webrtc;

public class VideoSource extends MediaSource {
    public CapturerObserver getCapturerObserver() {
        return new CapturerObserver() {
            @Override public void onCapturerStarted(boolean success) {}
            @Override public void onCapturerStopped() {}
            @Override public void onFrameCaptured(VideoFrame frame) {}
        };
    }
}
