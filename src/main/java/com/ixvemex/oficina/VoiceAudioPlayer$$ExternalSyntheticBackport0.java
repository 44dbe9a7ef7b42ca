/*
 * Declares an empty public final class with no fields or methods.
 */
package com.ixvemex.oficina;

public final class VoiceAudioPlayer$$ExternalSyntheticBackport0 {}
