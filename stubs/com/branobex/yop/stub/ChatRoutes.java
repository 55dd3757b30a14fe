// Part of the stand-in backend (see StubServer): inbox, conversations, messages, activity feed, push registration.
package com.branobex.yop.stub;

public class ChatRoutes {

    public static void register(final StubServer s) {
        final Store db = s.store;
    }
}
