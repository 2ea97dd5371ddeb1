package com.baidu.mobads;

/** Stand-in for the Baidu ads SDK's ad sizes: ads are not rebuilt, so the size names no real ad. */
public enum AdSize {
    InterstitialForVideoPausePlay
}
