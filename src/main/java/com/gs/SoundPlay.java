/*
 * Plays short sound effects from a SoundPool, mapping ids chosen by the caller to the ids the pool
 * assigns.
 */
package com.gs;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * 按键音效
 */
public class SoundPlay {
    private SoundPool mSoundPool;
    private final SparseIntArray mSounds = new SparseIntArray();

    public void initSounds(Context context) {
        // Allows up to four streams at once; it must run before loadSfx or play.
        mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
    }

    public void loadSfx(Context context, int resId, int id) {
        // SoundPool loads asynchronously, so calling play right after loading may produce no
        // sound.
        mSounds.put(id, mSoundPool.load(context, resId, 1));
    }

    public void play(int id, int loop) {
        // An id that was never loaded maps to 0, SparseIntArray's default. loop follows
        // SoundPool's rules: 0 plays once and -1 repeats until stopped.
        mSoundPool.play(mSounds.get(id), 1, 1, 1, loop, 1f);
    }
}
