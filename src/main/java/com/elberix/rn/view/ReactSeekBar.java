/*
 * Vertical slider bound to the device's music stream volume, meant to be created by React Native
 * with its themed context. The constructor sets the range to the stream's maximum volume index, so
 * each progress step is one volume step, and every progress change is written straight to the
 * music stream.
 */
package com.elberix.rn.view;

import android.content.Context;
import android.media.AudioManager;
import android.widget.SeekBar;

import com.elberix.R;
import com.facebook.react.uimanager.ThemedReactContext;

public class ReactSeekBar extends VerticalSeekBar {
    private ThemedReactContext mThemedReactContext;
    public ReactSeekBar(ThemedReactContext mThemedReactContext) {
        super(mThemedReactContext);
        this.mThemedReactContext = mThemedReactContext;
        this.setBackgroundColor(this.mThemedReactContext.getResources().getColor(android.R.color.transparent));
        this.setThumb(this.mThemedReactContext.getResources().getDrawable(R.drawable.seekbar_thumb));
        this.setThumbOffset(22);
        AudioManager audioManager = (AudioManager)mThemedReactContext.getSystemService(Context.AUDIO_SERVICE);
        int mMediaMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        this.setMax(mMediaMaxVolume);
        this.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                AudioManager audioManager = (AudioManager)ReactSeekBar.this.mThemedReactContext.getSystemService(Context.AUDIO_SERVICE);
                // Runs for user drags and programmatic setProgress alike, since fromUser is
                // ignored; flags 0 changes the volume without showing the system volume panel.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }
}
