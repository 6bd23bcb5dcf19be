package com.jalnorel.struiknature.utils;

/**
 * Told of a data entity's audio changes; each call names the track number.
 */
public interface OnAudioChangeListener {
    void onStart(int track);

    void onPause(int track);

    void onResume(int track);

    void onFinish(int track);

    void onRepeatChanged(int track);
}
