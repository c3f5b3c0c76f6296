/*
 * Plays one sound resource at a time. Each play releases any earlier player first, and a player
 * releases itself once playback completes.
 */
package com.zenratra.pos_android.util;

import android.content.Context;
import android.media.MediaPlayer;

public class AudioPlayer {

    private MediaPlayer mMediaPlayer;

    /**
     * Calling this more than once does nothing further; clearing the field keeps a released player
     * from being used again.
     */
    public void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public void play(Context c, int rid) {
        stop();

        mMediaPlayer = MediaPlayer.create(c, rid);
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) { stop(); }
        });
        mMediaPlayer.start();
    }
}
