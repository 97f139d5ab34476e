/* STAND-IN (see MediaStreamTrack.java). */
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    VideoTrack(String id) { super(id); }
}
