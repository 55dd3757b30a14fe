// Part of the stand-in backend (see StubServer): payments, wallet, cards, bank accounts, coupons, shipping and addresses.
package com.branobex.yop.stub;

public class PaymentRoutes {

    public static void register(final StubServer s) {
        final Store db = s.store;
    }
}
