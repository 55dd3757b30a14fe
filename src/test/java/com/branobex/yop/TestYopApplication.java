package com.branobex.yop;

import com.facebook.soloader.SoLoader;

/**
 * The app as Robolectric hosts it: the host has no native libraries for SoLoader to find, so SoLoader is told
 * before start-up to load none; Fresco then initialises without native code.
 */
public class TestYopApplication extends YopApplication {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
