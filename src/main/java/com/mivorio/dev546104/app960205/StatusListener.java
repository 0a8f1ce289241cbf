/*
 * Lets an observer follow cache entries by receiving each key together with the state just set for
 * it.
 */
package com.mivorio.dev546104.app960205;

import com.mivorio.dev546104.app960205.CacheItem.CacheState;

/**
 * Told by an AudioCacheMap each time an entry's state is set.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheState status);
}
