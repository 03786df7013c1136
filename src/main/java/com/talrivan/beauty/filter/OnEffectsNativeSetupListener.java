package com.talrivan.beauty.filter;

/**
 * Package-private, so only classes in com.talrivan.beauty.filter can implement it.
 */
interface OnEffectsNativeSetupListener {
    void onEffectsNativeSetup();
}
