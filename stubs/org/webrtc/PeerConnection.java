/*
 * STAND-IN for WebRTC's PeerConnection, whose native media engine cannot run here (the served
 * io.getstream:stream-webrtc-android classes load, their native library does not). It hands over
 * SDP and ICE candidates and reports connection states; it carries no audio or video. Test
 * class path only: target/test-classes comes before target/classes, so this class replaces the
 * served one at run time. Signatures follow the served class.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PeerConnection {
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);
        default void onConnectionChange(PeerConnectionState newState) {}
        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;
        IceServer(List<String> urls, String username, String password) {
            this.urls = urls; this.username = username; this.password = password;
        }
        public static Builder builder(String url) { return new Builder(List.of(url)); }
        public static Builder builder(List<String> urls) { return new Builder(urls); }
        public static class Builder {
            private final List<String> urls;
            private String username = "", password = "";
            Builder(List<String> urls) { this.urls = urls; }
            public Builder setUsername(String u) { username = u; return this; }
            public Builder setPassword(String p) { password = p; return this; }
            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    private final Observer observer;
    private final List<MediaStreamTrack> localTracks = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription local, remote;
    private PeerConnectionState state = PeerConnectionState.NEW;
    private final int port = 40000 + (int) (Math.random() * 20000);

    /**
     * Ignores the configuration, so ICE servers and policies change nothing here, whereas WebRTC
     * gathers candidates through them.
     */
    PeerConnection(RTCConfiguration config, Observer observer) { this.observer = observer; }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        localTracks.add(track);
        return new RtpSender();
    }

    public void createOffer(SdpObserver o, MediaConstraints c) { o.onCreateSuccess(describe(SessionDescription.Type.OFFER, c)); }

    public void createAnswer(SdpObserver o, MediaConstraints c) {
        if (remote == null) { o.onCreateFailure("no remote offer"); return; }
        o.onCreateSuccess(describe(SessionDescription.Type.ANSWER, c));
    }

    /** Setting the local description gathers one host candidate, as a real peer would. */
    public void setLocalDescription(SdpObserver o, SessionDescription sdp) {
        local = sdp;
        // Success and the candidate are reported synchronously on the caller's thread, whereas
        // WebRTC reports them later from its own threads.
        o.onSetSuccess();
        observer.onIceCandidate(new IceCandidate("0", 0,
            "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host"));
        maybeConnect();
    }

    /** Each m= line of the remote description becomes a remote track handed to the observer. */
    public void setRemoteDescription(SdpObserver o, SessionDescription sdp) {
        if (sdp.description == null || !sdp.description.startsWith("v=0")) { o.onSetFailure("not SDP"); return; }
        remote = sdp;
        o.onSetSuccess();
        for (String line : sdp.description.split("\r\n")) {
            MediaStreamTrack t = line.startsWith("m=audio") ? new AudioTrack("remote-audio")
                : line.startsWith("m=video") ? new VideoTrack("remote-video") : null;
            if (t != null) observer.onAddTrack(new RtpReceiver(t), new MediaStream[] { new MediaStream("remote") });
        }
        maybeConnect();
    }

    /** Like the real one: a candidate before the remote description is refused. */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (remote == null || state == PeerConnectionState.CLOSED) return false;
        remoteCandidates.add(candidate);
        maybeConnect();
        return true;
    }

    public PeerConnectionState connectionState() { return state; }

    /** Closing reports nothing to the observer, as with the real connection. */
    public void close() { state = PeerConnectionState.CLOSED; }

    public void dispose() { state = PeerConnectionState.CLOSED; }

    private void maybeConnect() {
        // Steps from NEW to CONNECTING to CONNECTED in one call once both descriptions and a
        // remote candidate exist, and never reports DISCONNECTED or FAILED, unlike WebRTC, whose
        // states follow ICE and DTLS.
        if (local == null || remote == null || remoteCandidates.isEmpty() || state != PeerConnectionState.NEW) return;
        state = PeerConnectionState.CONNECTING;
        observer.onConnectionChange(state);
        state = PeerConnectionState.CONNECTED;
        observer.onConnectionChange(state);
    }

    private SessionDescription describe(SessionDescription.Type type, MediaConstraints c) {
        boolean video = false;
        for (MediaStreamTrack t : localTracks) video |= t instanceof VideoTrack;
        for (MediaConstraints.KeyValuePair kv : c.mandatory)
            video |= kv.getKey().equals("OfferToReceiveVideo") && kv.getValue().equals("true");
        // Builds a fixed audio section, plus video when needed, without the ICE credentials and
        // DTLS fingerprint that WebRTC's SDP carries.
        StringBuilder s = new StringBuilder("v=0\r\no=- " + UUID.randomUUID().getMostSignificantBits() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        s.append("a=group:BUNDLE 0").append(video ? " 1" : "").append("\r\n");
        s.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=rtpmap:111 opus/48000/2\r\n");
        if (video) s.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=rtpmap:96 VP8/90000\r\n");
        return new SessionDescription(type, s.toString());
    }
}
