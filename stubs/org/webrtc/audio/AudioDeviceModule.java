/* STAND-IN for WebRTC's audio device module (see ../PeerConnection.java): no audio device. */
package org.webrtc.audio;

public interface AudioDeviceModule {}
