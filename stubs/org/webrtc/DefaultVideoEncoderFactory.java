/* STAND-IN (see VideoEncoderFactory.java). */
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    /**
     * Ignores all three arguments, whereas WebRTC's factory uses them to pick hardware encoders.
     */
    public DefaultVideoEncoderFactory(EglBase.Context ctx, boolean intelVp8, boolean h264HighProfile) {}
}
