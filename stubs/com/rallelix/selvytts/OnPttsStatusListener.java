/*
 * Stand-in for the listener interface of the Selvy TTS engine (com.rallelix.selvytts), which is
 * proprietary and not available here; it has the two callbacks TTSManager implements.
 */
package com.rallelix.selvytts;

public interface OnPttsStatusListener {
    /** A block of synthesized samples; the stand-in produces no audio and never calls it. */
    void onSynthesize(int index, short[] data8bitsFrame, short info, int var, int when);

    /** One utterance has played to its end (not called when it is stopped). */
    void onFinish();
}
