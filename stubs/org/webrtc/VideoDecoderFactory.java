/* STAND-IN (see VideoEncoderFactory.java). */
package org.webrtc;

public interface VideoDecoderFactory {}
