/*
 * Receives each audio chunk the recording thread reads; copy bytes kept, since its buffer is
 * reused.
 */
package com.talbemex.dis.audio;

public interface DISAudioServiceListenerBase
{
    void onUpdateBuffer(byte[] buffer, int offset, int length);
}
