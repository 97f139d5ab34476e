/* STAND-IN (see VideoEncoderFactory.java). */
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    /**
     * Ignores the context, whereas WebRTC's factory uses it for hardware decoding.
     */
    public DefaultVideoDecoderFactory(EglBase.Context ctx) {}
}
