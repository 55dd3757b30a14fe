package com.branobex.yop;

import com.facebook.FacebookSdk;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;

/**
 * The app as Robolectric hosts it: the host has no native libraries for SoLoader to find, so SoLoader is told
 * before start-up to load none; Fresco then initialises without native code. Its image pipeline is set up again
 * with Java memory chunks and the Java transcoder, so it decodes pictures (e.g. for an upload) without native code.
 * The host runs no manifest providers: what the Facebook SDK's FacebookInitProvider does on a device at process
 * start, initialising the SDK, is done here first.
 */
public class TestYopApplication extends YopApplication {

    @Override
    public void onCreate() {
        // This host has no Play services: binding to their advertising-id service (the SDK's start asks for it in
        // the background) fails at once instead of never answering.
        org.robolectric.Shadows.shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        FacebookSdk.sdkInitialize(getApplicationContext());
        SoLoader.setInTestMode();
        super.onCreate();
        Fresco.shutDown();
        Fresco.initialize(getApplicationContext(), ImagePipelineConfig.newBuilder(getApplicationContext())
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .build());
    }
}
