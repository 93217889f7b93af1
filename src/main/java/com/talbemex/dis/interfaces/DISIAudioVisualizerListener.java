package com.talbemex.dis.interfaces;

/**
 * Listener for audio data for the purpose of graphical visualization rendering
 *
 */
public interface DISIAudioVisualizerListener {
    /**
     * Called with a block of raw audio bytes; no format or length is fixed by this interface.
     */
    void onAudioData(byte[] samples);
}
