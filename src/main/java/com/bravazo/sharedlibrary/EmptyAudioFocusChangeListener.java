/*
 * Does nothing with focus changes, so playback neither pauses nor ducks when focus is later lost
 * or regained.
 */
package com.bravazo.sharedlibrary;

import android.media.AudioManager;

/**
 * For requesting audio focus on devices before Android 8, where a request needs a listener: a
 * video that only asks for focus to quiet other apps ignores later focus changes.
 */
public class EmptyAudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {
    @Override
    public void onAudioFocusChange(int focusChange) {
    }
}
