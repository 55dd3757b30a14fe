// Part of the stand-in backend (see StubServer): home feed, search, categories, filters, collections, promotions.
package com.branobex.yop.stub;

public class BrowseRoutes {

    public static void register(final StubServer s) {
        final Store db = s.store;
    }
}
