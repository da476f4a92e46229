/*
 * Stand-in for Audience Network's CacheFlag (ad service): which assets are cached at load time.
 */
package com.facebook.ads;

public enum CacheFlag {
    VIDEO
}
