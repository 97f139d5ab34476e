/* STAND-IN (see AudioDeviceModule.java). */
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements AudioDeviceModule {
    public static Builder builder(Context ctx) { return new Builder(); }
    public static class Builder {
        /**
         * Both setters ignore their flags, unlike WebRTC's builder.
         */
        public Builder setUseHardwareAcousticEchoCanceler(boolean on) { return this; }
        public Builder setUseHardwareNoiseSuppressor(boolean on) { return this; }
        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(); }
    }
}
