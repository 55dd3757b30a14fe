// Part of the stand-in backend (see StubServer): item detail, offers, buy now, favorites, deals.
package com.branobex.yop.stub;

public class ItemRoutes {

    public static void register(final StubServer s) {
        final Store db = s.store;
    }
}
