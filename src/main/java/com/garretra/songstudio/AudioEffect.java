/*
 * Wraps a native audio effect: the int constants pick a preset, setPitch sends one semitone value
 * through the key/value setter, and finalization detaches the native effect.
 */
package com.garretra.songstudio;

public class AudioEffect {
    public static final int MUSIC_HALL = 0;
    public static final int SMALL_HALL = 1;
    public static final int BIG_ROOM = 2;
    public static final int SMALL_ROOM = 3;
    public static final int ORIGINAL_SOUND = 4;
    /**
     * The single key is paired by index with the one-element value array that setPitch builds.
     */
    private static final String[] Pitch = {"semi_tones"};

    public void setPitch(int pitch) {
        float[] values = {pitch};
        setEffectParam(Pitch, values);
    }

    public native void detachEffect();

    public native void attachEffect(String effect);

    public native void reset();

    public native void setEffectParam(String[] key, float[] value);

    public native void setEffectParam(int effect);

    public static native String[] getAllEffects();

    @Override
    protected void finalize() throws Throwable {
        detachEffect();
        super.finalize();
    }
}
