/* STAND-IN (see MediaSource.java). */
package org.webrtc;

public class AudioSource extends MediaSource {}
