// Part of the stand-in backend (see StubServer): profiles, follows, user lists, reviews, feedback.
package com.branobex.yop.stub;

public class ProfileRoutes {

    public static void register(final StubServer s) {
        final Store db = s.store;
    }
}
