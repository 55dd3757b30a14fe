// Part of the stand-in backend (see StubServer): listing create/edit, my listings, postal code and shipping estimate.
package com.branobex.yop.stub;

public class SellRoutes {

    public static void register(final StubServer s) {
        final Store db = s.store;
    }
}
