/*
 * Both calls address one track by its key and change a single stored value of it: the downloaded
 * flag or the progress.
 */
package com.mivorio.dev546104.app960205;

/**
 * The cache calls that a client of AudioCacheService may make through this type.
 */
public interface AudioCacheInterface {

    /**
     * true marks the key's track as held in a file; false clears the flag.
     */
    void setDownloaded(String key, boolean downloaded);

    /**
     * Stores the saved playback progress of the key's track; 0 resets it.
     */
    void setProgress(String key, int percent);
}
