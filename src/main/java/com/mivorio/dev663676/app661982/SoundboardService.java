/*
 * Plays soundboard clips in a bound and started service built on AudioService. onStartCommand maps
 * each known intent action to an inherited playback call. When a clip is prepared, onPrepared
 * marks playback as Playing and posts a notification, and playIntent rewinds a clip that is
 * already playing before handing it on. Audio focus is requested with transient ducking. On
 * Android O and later, one AudioFocusRequest is built lazily and reused. The focusState field
 * guards both request and release so that repeated calls do nothing.
 */
package com.mivorio.dev663676.app661982;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * Android Service to play Soundboard clips.
 */
public class SoundboardService extends AudioService {
    /**
     * Null until the first focus request on O or later. After that, buildAudioFocusRequest returns
     * this same object for both requesting and abandoning focus.
     */
    protected AudioFocusRequest audioFocusRequest = null;


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }


    @Override
    final int getStreamType() {
        return AudioManager.STREAM_SYSTEM;
    }

    @Override
    final int getFocusGain() {
        return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
    }

    @Override
    public final String getPlayAction() {
        // onStartCommand compares incoming actions against these getters, so changing a string
        // here also changes which intents trigger the action.
        return "com.mivorio.dev663676.app661982.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev663676.app661982.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev663676.app661982.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev663676.app661982.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev663676.app661982.soundboard.action.REWIND";
    }


    // Playback Notification listener methods.
    @Override
    protected final void onPlaybackResumed() {}       // not implemented

    @Override
    protected final void onPlaybackPaused() {}        // not implemented

    @Override
    protected final void onPlaybackStopped() {}       // not implemented

    @Override
    protected final void onPlaybackCompleted() {}     // not implemented


    /**
     * Called once the soundboard sound player has been prepared.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Playing);
        // The notification text is the clip name followed by the localized playing text in
        // parentheses.
        addPlaybackNotification( getName() + " (" +
                        getString(R.string.audio_notification_playing) + ")");
        showTransport();
    }


    /**
     * Track errors are ignored here.
     */
    @Override
    protected final void onTrackError(String errorInfo) {}


    /**
     * Replacement for the AudioService equivalent which first rewinds a clip that is already playing.
     */
    @Override
    final void playIntent(Intent intent) {
        // If the current track is playing, seek back to the beginning before
        // handing the intent to the inherited method.
        if (playbackState == PlaybackState.Playing &&
                (controls != null && controls.supports(PlaybackControls.Capability.SEEK_TO))) {
            // The rewind happens only when controls exist and report SEEK_TO. Otherwise the
            // inherited playIntent runs without seeking.
            controls.seekTo(0);
        }
        super.playIntent(intent);
    }


    @Override
    protected final void onTrackProgress(String mediaId, long progress) { }


    @Override
    final AudioFocusRequest buildAudioFocusRequest() {
        if (this.audioFocusRequest == null) {
            // Focus is requested as transient with ducking allowed. A delayed grant is accepted,
            // and the flag set below declares that playback will pause rather than duck.
            this.audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(this.focusChangeListener)
                    .build();
        }
        // Returning the cached instance matters because abandonFocusRequest in releaseAudioFocus
        // is given this same object that requestAudioFocus used.
        return this.audioFocusRequest;
    }


    // Request and release Audio Focus
    @Override
    final void requestAudioFocus() {
        // AudioFocusRequest exists only from O onward. Older versions request focus with the bare
        // gain constant instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // focusState becomes Focused only if the request call returns true. A refused request
            // leaves the state unchanged, so a later call tries again.
            if (focusState != FocusState.Focused
                    && focusChangeListener != null
                    && focusChangeListener.requestFocus(this.buildAudioFocusRequest())) {
                focusState = FocusState.Focused;
            }
        } else {
            if (focusState != FocusState.Focused
                    && focusChangeListener != null
                    && focusChangeListener.requestFocusGain(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                focusState = FocusState.Focused;
            }
        }
    }

    @Override
    final void releaseAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Release acts only while Focused, and the state drops to NoFocus only when the
            // abandon call succeeds.
            if (focusState == FocusState.Focused
                    && focusChangeListener != null
                    && focusChangeListener.abandonFocusRequest(this.buildAudioFocusRequest())) {
                focusState = FocusState.NoFocus;
            }
        } else {
            if (focusState == FocusState.Focused
                    && focusChangeListener != null
                    && focusChangeListener.abandonFocus()) {
                focusState = FocusState.NoFocus;
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unrecognized action does nothing and falls through to the return.
        if (intent != null) {
            final String action = intent.getAction();

            // Calling equals on the known string keeps a null action from throwing.
            if (getPlayAction().equals(action)) {
                playIntent(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.mivorio.dev663676.app661982.soundboard.action.URL".equals(action)) {
                processUrlIntent(intent);
            } else if ("com.mivorio.dev663676.app661982.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev663676.app661982.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // NOT_STICKY so that if the OS kills service during playback it does not restart automatically.
        return START_NOT_STICKY;
    }

}
