/*
 * Plays fixed-size base64 chunks of 16 kHz mono 16-bit PCM through a streaming AudioTrack, taking
 * transient audio focus when the first chunk of a turn arrives. A blocked flag silences the rest
 * of a turn after focus is lost, a chunk fails or muteCurrentTurn is called, and begin clears it
 * for the next turn. clear releases the track and the focus. All state changes share the object's
 * lock.
 */
package com.ixvemex.oficina;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Base64;

import java.util.Arrays;

final class VoiceAudioPlayer {
    private final AudioManager manager;
    private final AudioManager.OnAudioFocusChangeListener listener;
    private final Runnable lostFocus;
    private AudioTrack track;
    private AudioFocusRequest focus;
    private boolean focused;
    private boolean blocked;
    private long written;

    VoiceAudioPlayer(Context context, Runnable lostFocus) {
        manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.lostFocus = lostFocus;
        listener = change -> {
            // A negative change means focus was lost. The lostFocus callback runs after the lock
            // is released.
            if (change < 0) {
                synchronized (this) {
                    blocked = true;
                    clear();
                }
                this.lostFocus.run();
            }
        };
    }

    synchronized void muteCurrentTurn() {
        blocked = true;
        clear();
    }

    synchronized void begin() {
        clear();
        blocked = false;
    }

    synchronized void play(String value) {
        // Base64 of 640 bytes is 856 characters, so longer strings are rejected before decoding.
        // 640 bytes is 320 samples, or 20 ms at 16 kHz.
        if (blocked || value == null || value.length() > 860) return;
        byte[] payload = null;
        try {
            payload = Base64.decode(value, Base64.NO_WRAP);
            if (payload.length != 640) return;
            if (!focused) {
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();
                int result;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                            .setAudioAttributes(attributes)
                            .setOnAudioFocusChangeListener(listener)
                            .build();
                    result = manager.requestAudioFocus(focus);
                } else {
                    result = manager.requestAudioFocus(
                            listener, AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                }
                if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    // If focus is denied, the rest of the turn is blocked.
                    blocked = true;
                    return;
                }
                focused = true;
                // The buffer is at least 3,840 bytes, which is 120 ms of audio.
                int size = Math.max(3_840, AudioTrack.getMinBufferSize(
                        16_000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
                track = new AudioTrack.Builder()
                        .setAudioAttributes(attributes)
                        .setAudioFormat(new AudioFormat.Builder()
                                .setSampleRate(16_000)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                        .setBufferSizeInBytes(size)
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build();
                track.play();
                written = 0;
            }
            // Converted as unsigned because the head position is a 32-bit counter that can wrap.
            long played = Integer.toUnsignedLong(track.getPlaybackHeadPosition());
            // written counts samples queued since the last reset. If more than 1,920 samples (120
            // ms) are waiting, the queue is dropped to keep latency low; for example, written
            // 2,400 and played 300 leave 2,100, which triggers a flush.
            if (written - played > 1_920) {
                track.pause();
                track.flush();
                written = 0;
                track.play();
            }
            int accepted = track.write(payload, 0, payload.length,
                    AudioTrack.WRITE_NON_BLOCKING);
            // Bytes accepted divided by 2 gives samples, because each sample is 16 bits.
            if (accepted > 0) written += accepted / 2;
        } catch (RuntimeException ignored) {
            blocked = true;
            clear();
        } finally {
            // The decoded audio is wiped once it has been handed to the track.
            if (payload != null) Arrays.fill(payload, (byte) 0);
        }
    }

    synchronized void clear() {
        if (track != null) {
            try {
                track.pause();
                track.flush();
            } catch (RuntimeException ignored) { }
            // The track is released even if pause or flush failed.
            track.release();
            track = null;
        }
        written = 0;
        if (focused) {
            focused = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focus != null) {
                manager.abandonAudioFocusRequest(focus);
            } else {
                manager.abandonAudioFocus(listener);
            }
        }
        focus = null;
    }
}
