/* STAND-IN (see MediaStreamTrack.java). */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) { super(id); }
}
