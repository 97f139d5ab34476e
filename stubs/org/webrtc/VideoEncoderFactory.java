/* STAND-IN for WebRTC's codec factories (see PeerConnection.java): no codecs. */
package org.webrtc;

public interface VideoEncoderFactory {}
