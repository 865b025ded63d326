package com.selrelor.remixoffline;

/**
 * Marks the cache service for the screens that hold it (AudioCacheService implements it). No
 * member is called through this type.
 */
public interface AudioCacheControl {
}
