package com.google.android.gms.ads;

/**
 * Stand-in for the ad SDK's banner size, which no registry here serves. No ads are shown; the
 * size only reserves the standard banner's height, in dp.
 */
public final class AdSize {
    public static final AdSize BANNER = new AdSize();

    public int getHeight() {
        return 50;
    }
}
