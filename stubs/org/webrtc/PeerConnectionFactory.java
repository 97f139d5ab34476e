/* STAND-IN for WebRTC's PeerConnectionFactory (see PeerConnection.java): no native library, plain objects. */
package org.webrtc;

import android.content.Context;
import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        public static Builder builder(Context ctx) { return new Builder(); }
        public static class Builder {
            public Builder setEnableInternalTracer(boolean on) { return this; }
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    public static class Builder {
        /**
         * Setters here ignore their arguments, which WebRTC's builder keeps for the factory.
         */
        public Builder setAudioDeviceModule(AudioDeviceModule adm) { return this; }
        public Builder setVideoEncoderFactory(VideoEncoderFactory f) { return this; }
        public Builder setVideoDecoderFactory(VideoDecoderFactory f) { return this; }
        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
    }

    /**
     * Does nothing here; WebRTC's version loads its native library first.
     */
    public static void initialize(InitializationOptions options) {}
    public static Builder builder() { return new Builder(); }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        return new PeerConnection(config, observer);
    }
    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }
    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }
    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }
    public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id); }
}
