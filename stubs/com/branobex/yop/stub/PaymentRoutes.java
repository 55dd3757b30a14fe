// Part of the stand-in backend (see StubServer): payments, wallet, cards, bank accounts, coupons, shipping and addresses.
// It also stands in for the card tokenizer (iugu's payment_token) and for the payment provider behind POST /bid/{id}/pay:
// a payment is DECLINED unless the test itself has set store.paymentsApproved = true; nothing here sets it.
package com.branobex.yop.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import static com.branobex.yop.stub.Store.pretty;

public class PaymentRoutes {

    /** The wallet id of the bank slip, as the app knows it. */
    public static final int BANK_SLIP_WALLET = -999;
    /**
     * In the UPU S10 form that Correios uses, the ninth digit is a check digit over the eight
     * digits before it. This pattern checks only the shape, so a number with a wrong check digit
     * is still accepted as a tracking number.
     */
    static final String TRACKING_FORM = "[A-Z]{2}[0-9]{9}[A-Z]{2}";
    /** Yop Pay's fee: a share of the product price, kept from the seller's credit. */
    static final double FEE = 0.1;

    public static void register(final StubServer s) {
        final Store db = s.store;

        // ---- The card tokenizer (api.iugu.com): a token for a well-formed card; it charges nothing.
        s.route("POST", "/v1/payment_token", c -> {
            JSONObject card = new JSONObject(c.text()).optJSONObject("data");
            String number = card == null ? "" : card.optString("number");
            int month = card == null ? 0 : card.optInt("month");
            int year = card == null ? 0 : card.optInt("year");
            if (!luhn(number) || month < 1 || month > 12 || year < 2000
                    || !card.optString("verification_value").matches("[0-9]{3,4}")
                    || card.optString("first_name").isEmpty()) {
                return new StubServer.Reply(422, "{\"errors\":{\"number\":[\"is invalid\"]}}");
            }
            String token = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
            db.cardTokens.put(token, new JSONObject().put("brand", brand(number))
                    .put("last4", number.substring(number.length() - 4))
                    .put("holder", card.optString("first_name") + " " + card.optString("last_name")));
            return new StubServer.Reply(200, new JSONObject().put("id", token).put("method", "credit_card"));
        });

        // ---- Wallet: saved cards, the bank slip, Yop Cash, and the account totals.
        s.route("GET", "/user/(\\d+)/wallet", c -> {
            Integer user = own(db, c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            JSONArray wallets = new JSONArray();
            for (JSONObject w : db.listOf(db.wallets, user)) wallets.put(w);
            wallets.put(new JSONObject().put("id", BANK_SLIP_WALLET).put("vendor", "bank_slip").put("detail", "")
                    .put("type", "bank_slip"));
            wallets.put(yopCashWallet(db, user));
            JSONObject m = moneyOf(db, user);
            double escrow = m.getDouble("escrow"), disputed = m.getDouble("disputed"), withdrawable = m.getDouble("withdrawable");
            JSONObject totals = new JSONObject().put("disputed", money(disputed)).put("escrow", money(escrow))
                    .put("withdrawable", money(withdrawable)).put("total", money(escrow + disputed + withdrawable));
            return new StubServer.Reply(200, new JSONObject().put("wallet", wallets).put("totals", totals));
        });
        s.route("POST", "/user/(\\d+)/wallet", c -> {
            Integer user = own(db, c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            JSONObject body = new JSONObject(c.text());
            JSONObject card = db.cardTokens.remove(body.optString("token"));
            if (card == null || !"iugu".equals(body.optString("provider"))) {
                return new StubServer.Reply(422, "{\"error\":[\"INVALID_TOKEN\"]}");
            }
            JSONObject wallet = new JSONObject().put("id", db.newId()).put("vendor", card.getString("brand"))
                    .put("detail", "XXXX-XXXX-XXXX-" + card.getString("last4")).put("type", "iugu")
                    .put("holder", card.getString("holder"));
            db.listOf(db.wallets, user).add(wallet);
            return new StubServer.Reply(201, wallet);
        });
        s.route("DELETE", "/user/(\\d+)/wallet/(\\d+)", c -> {
            Integer user = own(db, c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            int id = Integer.parseInt(c.param(2));
            boolean removed = db.listOf(db.wallets, user).removeIf(w -> w.optInt("id") == id);
            return removed ? new StubServer.Reply(204, "") : new StubServer.Reply(404, "{\"error\":[\"NOT_FOUND\"]}");
        });
        // The coupons (bills) that make up the Yop Cash wallet.
        s.route("GET", "/user/(\\d+)/wallet/(-?\\d+)", c -> {
            Integer user = own(db, c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            if (Integer.parseInt(c.param(2)) != yopCashWallet(db, user).getInt("id")) {
                return new StubServer.Reply(200, new JSONObject().put("bills", new JSONArray()));
            }
            return new StubServer.Reply(200, new JSONObject().put("bills", new JSONArray(db.listOf(db.coupons, user))));
        });
        // A promo code: a known code, once per user, becomes a coupon and adds to the Yop Cash balance.
        s.route("POST", "/user/(\\d+)", c -> {
            Integer user = own(db, c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            String code = new JSONObject(c.text()).optString("code").trim().toUpperCase(Locale.US);
            JSONObject promo = db.promoCodes.get(code);
            if (promo == null) return new StubServer.Reply(200, "{\"status\":\"NOT_FOUND\"}");
            JSONArray usedBy = promo.optJSONArray("used_by");
            if (usedBy == null) promo.put("used_by", usedBy = new JSONArray());
            for (int i = 0; i < usedBy.length(); i++) {
                if (usedBy.getInt(i) == user) return new StubServer.Reply(200, "{\"status\":\"ALREADY_USED\"}");
            }
            usedBy.put(user);
            double amount = promo.getDouble("amount");
            db.listOf(db.coupons, user).add(new JSONObject().put("title", promo.optString("title", code))
                    .put("description", promo.optString("description", code)).put("valid", true)
                    .put("creation", daysFromNow(0)).put("expiration", promo.optString("expiration", daysFromNow(365)))
                    .put("balance", money(amount)).put("total", money(amount)));
            addYopCash(db, user, amount);
            return new StubServer.Reply(200, "{\"status\":\"ACCEPTED\"}");
        });

        // ---- Bank account, and the withdrawal to it.
        s.route("GET", "/user/(\\d+)/bank-account", c -> {
            Integer user = own(db, c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            List<JSONObject> accounts = db.listOf(db.banks, user);
            return accounts.isEmpty() ? new StubServer.Reply(204, "") : new StubServer.Reply(200, accounts.get(0));
        });
        s.route("PUT", "/user/(\\d+)/bank-account", c -> {
            Integer user = own(db, c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            JSONObject body = new JSONObject(c.text());
            List<JSONObject> accounts = db.listOf(db.banks, user);
            String type = String.valueOf(c.header("Content-Type"));
            if (type.contains("bank-account-update")) {
                if (accounts.isEmpty()) return new StubServer.Reply(404, "{\"error\":[\"NO_BANK_ACCOUNT\"]}");
                JSONObject account = accounts.get(0);
                String error = checkAccount(body.optString("name"), body.optString("agency"), body.optString("number"));
                if (error != null) return new StubServer.Reply(422, "{\"error\":[\"" + error + "\"]}");
                account.put("type", body.optString("type", account.optString("type")))
                        .put("bank_name", body.getString("name")).put("bank_agency_number", body.getString("agency"))
                        .put("bank_account_number", body.getString("number"));
                return new StubServer.Reply(200, new JSONObject().put("status", account.getString("status")));
            }
            String error = checkAccount(body.optString("bank_name"), body.optString("bank_agency_number"),
                    body.optString("bank_account_number"));
            boolean legal = "LEGAL".equals(body.optString("person_type"));
            if (error == null && !legal && !validCpf(body.optString("personal_document_number"))) error = "INVALID_CPF";
            // A CNPJ has 14 digits, and its last two are check digits computed from the first
            // twelve. This stub counts the digits only, so any 14 digits pass, including ones that
            // fail those check digits.
            if (error == null && legal && body.optString("business_document_number").replaceAll("[^0-9]", "").length() != 14) {
                error = "INVALID_CNPJ";
            }
            if (error == null && body.optString("zip_code").replaceAll("[^0-9]", "").length() != 8) error = "INVALID_ZIP_CODE";
            if (error != null) return new StubServer.Reply(422, "{\"error\":[\"" + error + "\"]}");
            JSONObject account = new JSONObject(body.toString());
            account.remove("bank_account_type");
            account.put("type", body.optString("bank_account_type")).put("status", "VALIDATED");
            accounts.clear();
            accounts.add(account);
            return new StubServer.Reply(200, new JSONObject().put("status", "VALIDATED"));
        });
        s.route("POST", "/user/(\\d+)/withdraw", c -> {
            Integer user = own(db, c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            List<JSONObject> accounts = db.listOf(db.banks, user);
            if (accounts.isEmpty() || !"VALIDATED".equals(accounts.get(0).optString("status"))) {
                return new StubServer.Reply(422, "{\"error\":[\"BANK_ACCOUNT_NOT_VALIDATED\"]}");
            }
            JSONObject m = moneyOf(db, user);
            double amount = m.getDouble("withdrawable");
            if (amount <= 0) return new StubServer.Reply(422, "{\"error\":[\"NOTHING_TO_WITHDRAW\"]}");
            m.put("withdrawable", 0.0);
            JSONObject withdrawal = new JSONObject().put("id", db.newId()).put("user_id", user).put("amount", amount)
                    .put("bank_account", accounts.get(0).optString("bank_account_number"));
            db.withdrawals.add(withdrawal);
            return new StubServer.Reply(201, withdrawal);
        });

        // ---- Addresses, places and postal codes.
        s.route("GET", "/user/(\\d+)/address", c -> {
            Integer user = own(db, c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            return new StubServer.Reply(200, new JSONArray(db.listOf(db.addresses, user)));
        });
        s.route("POST", "/user/(\\d+)/address", c -> {
            Integer user = own(db, c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            JSONObject body = new JSONObject(c.text());
            String error = checkAddress(body);
            if (error != null) return new StubServer.Reply(422, "{\"error\":[\"" + error + "\"]}");
            JSONObject address = addressOf(db, body, db.newId());
            db.listOf(db.addresses, user).add(address);
            updateAddressCount(db, user);
            return new StubServer.Reply(201, address);
        });
        s.route("PUT", "/user/(\\d+)/address/(\\d+)", c -> {
            Integer user = own(db, c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            JSONObject body = new JSONObject(c.text());
            String error = checkAddress(body);
            if (error != null) return new StubServer.Reply(422, "{\"error\":[\"" + error + "\"]}");
            int id = Integer.parseInt(c.param(2));
            List<JSONObject> list = db.listOf(db.addresses, user);
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).optInt("id") == id) {
                    JSONObject address = addressOf(db, body, id);
                    list.set(i, address);
                    return new StubServer.Reply(200, address);
                }
            }
            return new StubServer.Reply(404, "{\"error\":[\"NOT_FOUND\"]}");
        });
        // A changed e-mail; one another account holds is refused.
        s.route("PUT", "/user/(\\d+)/email", c -> {
            Integer user = own(db, c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            String email = new JSONObject(c.text()).optString("email").trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return new StubServer.Reply(422, "{\"error\":[\"INVALID_EMAIL\"]}");
            for (JSONObject u : db.users.values()) {
                if (u.optInt("id") != user && email.equalsIgnoreCase(u.optString("email"))) {
                    return new StubServer.Reply(422, "{\"error\":[\"DUPLICATE_EMAIL\"]}");
                }
            }
            db.users.get(user).put("email", email);
            return new StubServer.Reply(200, db.users.get(user));
        });

        // ---- A deal's checkout: shipping budget, payment alternatives (installments), the payment, tracking number.
        s.route("POST", "/bid/(\\d+)/shipping_budget", c -> {
            Integer user = db.userOf(c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            JSONObject bid = db.bids.get(Integer.parseInt(c.param(1)));
            if (bid == null) return new StubServer.Reply(404, "{\"error\":[\"NOT_FOUND\"]}");
            JSONObject body = new JSONObject(c.text());
            JSONObject address = null;
            for (JSONObject a : db.listOf(db.addresses, user)) {
                if (a.optInt("id") == body.optInt("destination_id")) address = a;
            }
            if (address == null) return new StubServer.Reply(422, "{\"error\":[\"INVALID_DESTINATION\"]}");
            // Correios: a base price plus a part for a destination outside the seller's state, São Paulo: SP from the
            // postal code lookup, its name from the new-address form's list of states.
            boolean local = java.util.Arrays.asList("SP", "São Paulo").contains(address.optString("state"));
            // Correios quotes depend on the parcel's weight and size and on the origin and
            // destination postal codes. Here the state alone picks one of two fixed prices and
            // delivery times: 15.00 and 72 hours inside São Paulo, 25.00 and 120 hours anywhere
            // else.
            double price = local ? 15.0 : 25.0;
            int hours = local ? 72 : 120;
            JSONObject budget = new JSONObject().put("id", db.newId()).put("bid_id", bid.getInt("id"))
                    .put("address_id", address.getInt("id")).put("provider", "CORREIOS").put("price", price)
                    .put("delivery_in_hours", hours);
            db.shippingBudgets.put(budget.getInt("id"), budget);
            return new StubServer.Reply(200, new JSONArray().put(new JSONObject().put("provider", "CORREIOS")
                    .put("budget_id", budget.getInt("id")).put("delivery_in_hours", hours).put("price", money(price))));
        });
        s.route("POST", "/bid/(\\d+)/pay", c -> {
            Integer user = db.userOf(c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            JSONObject bid = db.bids.get(Integer.parseInt(c.param(1)));
            if (bid == null) return new StubServer.Reply(404, "{\"error\":[\"NOT_FOUND\"]}");
            if (bid.optInt("buyer_id") != user) return new StubServer.Reply(403, "{\"error\":[\"NOT_THE_BUYER\"]}");
            if (!"ACCEPTED".equals(bid.optString("status"))) return new StubServer.Reply(409, "{\"error\":[\"NOT_PAYABLE\"]}");
            return pay(db, user, bid, new JSONObject(c.text()));
        });
        // The bank slip page a paid-by-slip deal links to.
        s.route("GET", "/bank-slip/(\\d+)\\.html", c -> {
            JSONObject payment = db.payments.get(Integer.parseInt(c.param(1)));
            if (payment == null || !"WAITING_BANK_SLIP".equals(payment.optString("status"))) return new StubServer.Reply(404, "");
            return new StubServer.Reply(200, "<html><body><h1>Boleto 23790." + payment.getInt("id") + "</h1><p>"
                    + pretty(payment.getDouble("amount")) + "</p></body></html>").header("Content-Type", "text/html");
        });
        s.route("POST", "/bid/(\\d+)", c -> {
            Integer user = db.userOf(c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            JSONObject bid = db.bids.get(Integer.parseInt(c.param(1)));
            if (bid == null) return new StubServer.Reply(404, "{\"error\":[\"NOT_FOUND\"]}");
            return tracking(db, user, bid, new JSONObject(c.text()));
        });
    }

    /** The tracking number a seller posts on a deal: the Correios form, two letters, nine digits, two letters. */
    public static StubServer.Reply tracking(Store db, int user, JSONObject bid, JSONObject body) throws Exception {
        if (sellerOf(db, bid) != user) return new StubServer.Reply(403, "{\"error\":[\"NOT_THE_SELLER\"]}");
        String code = body.optString("tracking_number").trim().toUpperCase(Locale.US);
        if (!code.matches(TRACKING_FORM)) return new StubServer.Reply(422, "{\"error\":[\"INVALID_TRACKING_NUMBER\"]}");
        JSONObject shipping = bid.optJSONObject("shipping");
        if (shipping == null) bid.put("shipping", shipping = new JSONObject().put("provider", "CORREIOS"));
        shipping.put("tracking_number", code).put("status", "SENT");
        ChatRoutes.addActivity(db, bid.optInt("buyer_id"), "SHIPPING_IN_PROGRESS", new JSONObject().put("tracking_number", code)
                .put("item", db.items.get(itemIdOf(bid))));
        return new StubServer.Reply(200, bid);
    }

    /**
     * GET /bid/{id}?use_yopcash=true, reached through ItemRoutes' GET /bid/{id}.
     * The payment alternatives of a bid for its buyer: one alternative per number of installments (1 to 6, at least
     * R$ 10 each, 2% interest per installment above 3), Yop Cash first when the buyer has any, shipping from the budget.
     */
    public static JSONObject alternatives(Store db, int user, JSONObject bid, String budgetId) throws Exception {
        double price = priceOf(bid);
        int itemId = itemIdOf(bid);
        JSONObject item = db.items.get(itemId);
        JSONObject budget = budgetId == null ? null : db.shippingBudgets.get(Integer.parseInt(budgetId));
        double shipping = budget == null ? 0 : budget.getDouble("price");
        double yopCash = Math.min(yopCashOf(db, user), price + shipping);
        JSONArray alternatives = installments(price, shipping, yopCash);
        JSONArray shippingMethods = item == null ? null : item.optJSONArray("shipping_methods");
        if (shippingMethods == null) {
            shippingMethods = new JSONArray().put(new JSONObject().put("name", "ARRANGE_WITH_SELLER"));
        }
        JSONObject answer = new JSONObject()
                .put("bid", new JSONObject().put("id", bid.getInt("id")).put("item", new JSONObject().put("id", itemId)
                        .put("shipping_methods", shippingMethods)))
                .put("alternatives", alternatives);
        List<JSONObject> cards = db.listOf(db.wallets, user);
        answer.put("default_payment_method", cards.isEmpty() ? BANK_SLIP_WALLET : cards.get(cards.size() - 1).getInt("id"));
        JSONArray wallets = new JSONArray();
        for (JSONObject w : cards) wallets.put(w);
        wallets.put(new JSONObject().put("id", BANK_SLIP_WALLET).put("vendor", "bank_slip").put("detail", "").put("type", "bank_slip"));
        wallets.put(yopCashWallet(db, user));
        answer.put("wallet", wallets);
        if (budget != null) {
            JSONObject address = null;
            for (JSONObject a : db.listOf(db.addresses, user)) if (a.optInt("id") == budget.getInt("address_id")) address = a;
            JSONObject b = new JSONObject().put("id", budget.getInt("id")).put("type", budget.getString("provider"))
                    .put("delivery_in_hours", budget.getInt("delivery_in_hours"));
            if (address != null) {
                for (String k : new String[]{"street", "number", "cep", "neighbourhood", "city"}) b.put(k, address.opt(k));
            }
            answer.put("shipping_budget", b);
        }
        return answer;
    }

    /** The alternatives' installments (see alternatives) for a price, its shipping and the Yop Cash used; the item
     * page shows them too. */
    static JSONArray installments(double price, double shipping, double yopCash) throws Exception {
        double due = price + shipping - yopCash;
        JSONArray alternatives = new JSONArray();
        for (int n = 1; n <= 6 && (n == 1 || due / n >= 10); n++) {
            double total = n > 3 ? round(due * (1 + 0.02 * (n - 3))) : due;
            double each = round(total / n);
            JSONArray conditions = new JSONArray();
            if (yopCash > 0) {
                conditions.put(new JSONObject().put("type", "yopcash").put("installments", 1).put("each", money(yopCash))
                        .put("amount", yopCash).put("total", yopCash).put("concept", new JSONArray().put("product")));
            }
            if (due > 0) {
                conditions.put(new JSONObject().put("type", "creditcard").put("installments", n).put("each", money(each))
                        .put("amount", each).put("total", total).put("concept", new JSONArray().put("product").put("shipping")));
            }
            alternatives.put(new JSONObject().put("due", money(total)).put("total", money(price + shipping))
                    .put("product", money(price)).put("shipping", money(shipping)).put("conditions", conditions));
        }
        return alternatives;
    }

    /**
     * The payment provider. The conditions must name the buyer's own wallets and cover what is due; then the
     * payment is declined (card: 422 {"code":"LR:51"}, bank slip: 422 {"code":"BS:declined"}) unless the test has set
     * store.paymentsApproved. A bank slip without the payer's postal code is refused by the provider
     * ({"provider_status":"422"}). A payment that goes through marks the deal paid (a confirmed one also the item
     * sold), its receipt carrying the totals per means of payment, the card's installments and the shipping price.
     */
    public static StubServer.Reply pay(Store db, int user, JSONObject bid, JSONObject body) throws Exception {
        JSONArray conditions = body.optJSONArray("payment_conditions");
        if (conditions == null || conditions.length() == 0) return new StubServer.Reply(422, "{\"error\":[\"NO_PAYMENT_CONDITIONS\"]}");
        if (bid.optJSONObject("payment") != null) return new StubServer.Reply(422, "{\"error\":[\"ALREADY_PAID\"]}");
        int yopCashId = yopCashWallet(db, user).getInt("id");
        double paid = 0, yopCash = 0, slipTotal = 0, cardTotal = 0;
        boolean bankSlip = false;
        String vendor = null, detail = null;
        JSONObject installments = null;
        for (int i = 0; i < conditions.length(); i++) {
            JSONObject condition = conditions.getJSONObject(i);
            int wallet = condition.getInt("id");
            double total = condition.optDouble("total", 0);
            if (wallet == yopCashId) {
                yopCash += total;
            } else if (wallet == BANK_SLIP_WALLET) {
                bankSlip = true;
                slipTotal += total;
            } else {
                JSONObject card = null;
                for (JSONObject w : db.listOf(db.wallets, user)) if (w.optInt("id") == wallet) card = w;
                if (card == null) return new StubServer.Reply(422, "{\"code\":\"LR:14\"}");
                vendor = card.optString("vendor");
                detail = card.optString("detail");
                cardTotal += total;
                // The product's condition is the one in installments; shipping is its own condition in 1.
                if (installments == null || condition.optInt("installments", 1) > installments.optInt("installments", 1)) {
                    installments = condition;
                }
            }
            paid += total;
        }
        if (yopCash > yopCashOf(db, user) + 0.001) return new StubServer.Reply(422, "{\"error\":[\"NOT_ENOUGH_YOP_CASH\"]}");
        JSONObject budget = body.has("shipping_budget_id") ? db.shippingBudgets.get(body.getInt("shipping_budget_id")) : null;
        double due = priceOf(bid) + (budget == null ? 0 : budget.getDouble("price"));
        if (paid + 0.01 < due) return new StubServer.Reply(422, "{\"error\":[\"AMOUNT_DOES_NOT_COVER_PRICE\"]}");
        if (bankSlip) {
            JSONObject address = body.optJSONObject("payer_address");
            String zip = address == null ? "" : address.optString("zip_code").replaceAll("[^0-9]", "");
            if (zip.length() != 8 || !validCpf(body.optString("payer_document"))) {
                return new StubServer.Reply(422, "{\"provider_status\":\"422\"}");
            }
        }
        JSONObject payment = new JSONObject().put("id", db.newId()).put("bid_id", bid.getInt("id")).put("user_id", user)
                .put("conditions", conditions).put("amount", paid);
        db.payments.put(payment.getInt("id"), payment);
        if (!db.paymentsApproved) {
            payment.put("status", "DECLINED");
            return new StubServer.Reply(422, bankSlip ? "{\"code\":\"BS:declined\"}" : "{\"code\":\"LR:51\"}");
        }
        payment.put("status", bankSlip ? "WAITING_BANK_SLIP" : "PAID");
        if (yopCash > 0) addYopCash(db, user, -yopCash);
        JSONArray details = new JSONArray();
        if (bankSlip) {
            // A real boleto's typed line has 47 digits, with check digits in each field. The slip
            // number here is a fixed prefix followed by the payment id, and nothing generates or
            // checks real check digits.
            details.put(new JSONObject().put("type", "bank_slip").put("url", "https://api.marketplace.example/bank-slip/"
                    + payment.getInt("id") + ".html").put("expiration_date", daysFromNow(3)).put("slip_number",
                    "23790." + payment.getInt("id")));
            JSONObject slip = details.getJSONObject(0);
            ChatRoutes.addActivity(db, user, "NEW_BANK_SLIP", new JSONObject().put("uri", slip.get("url"))
                    .put("expiration", slip.get("expiration_date")).put("slip_number", slip.get("slip_number"))
                    .put("item", db.items.get(itemIdOf(bid))));
        } else if (vendor != null) {
            int count = installments.optInt("installments", 1);
            JSONObject card = new JSONObject().put("type", "iugu").put("vendor", vendor).put("detail", detail)
                    .put("installments", count);
            // What the installments cost above what was due by card (see installments: interest above 3).
            if (count > 1) card.put("each", money(installments.optDouble("amount"))).put("financing", money(paid - due));
            details.put(card);
        }
        JSONObject totals = new JSONObject().put("_all", money(paid));
        if (cardTotal > 0) totals.put("iugu", money(cardTotal));
        if (slipTotal > 0) totals.put("bankslip", money(slipTotal));
        if (yopCash > 0) totals.put("yopcash", money(yopCash));
        // The provider confirms a card payment at once, as it reports back: the deal is paid, the item sold, and the
        // deal awaits the ratings.
        double fee = round(priceOf(bid) * FEE);
        JSONObject deal = new JSONObject().put("fee_local", money(fee)).put("escrow_local", money(priceOf(bid) - fee));
        if (budget != null) deal.put("shipping_local", money(budget.getDouble("price")));
        bid.put("payment", payment).put("status", bankSlip ? "AWAITING_PAYMENT" : "AWAITING_BOTH_FEEDBACKS")
                .put("receipt", new JSONObject().put("date", daysFromNow(0)).put("details", details).put("totals", totals))
                .put("deal", deal);
        if (!bankSlip) {
            bid.put("ready_to_rate_date", daysFromNow(0));
            db.items.get(itemIdOf(bid)).put("status", "SOLD");
        }
        if (budget != null) {
            JSONObject address = null;
            for (JSONObject a : db.listOf(db.addresses, user)) if (a.optInt("id") == budget.optInt("address_id")) address = a;
            bid.put("shipping", new JSONObject().put("provider", budget.getString("provider")).put("status", "PENDING")
                    .put("destination", address));
        }
        int seller = sellerOf(db, bid);
        if (seller != -1 && !bankSlip) {
            JSONObject m = moneyOf(db, seller);
            m.put("escrow", m.getDouble("escrow") + priceOf(bid) - fee);
        }
        return new StubServer.Reply(201, payment);
    }

    // ---- helpers

    /** The signed-in user when the path's user id is theirs, else null. */
    static Integer own(Store db, StubServer.Call c) {
        Integer user = db.userOf(c);
        return user != null && user == Integer.parseInt(c.param(1)) ? user : null;
    }

    public static JSONObject moneyOf(Store db, int user) throws Exception {
        JSONObject m = db.money.get(user);
        if (m == null) {
            db.money.put(user, m = new JSONObject().put("withdrawable", 0.0).put("escrow", 0.0).put("disputed", 0.0));
        }
        return m;
    }

    static JSONObject yopCashWallet(Store db, int user) throws Exception {
        return new JSONObject().put("id", 500000 + user).put("vendor", "yopcash").put("detail", "").put("type", "yopcash")
                .put("balance", money(yopCashOf(db, user)).put("currency", "BRL"));
    }

    static double yopCashOf(Store db, int user) {
        JSONObject u = db.users.get(user);
        JSONObject balance = u == null ? null : u.optJSONObject("yop_cash_balance");
        return balance == null ? 0 : balance.optDouble("amount", 0);
    }

    static void addYopCash(Store db, int user, double amount) throws Exception {
        double now = round(yopCashOf(db, user) + amount);
        db.users.get(user).put("yop_cash_balance", money(now));
    }

    public static JSONObject money(double amount) throws Exception {
        return new JSONObject().put("amount", round(amount)).put("pretty", pretty(amount));
    }

    /** The time the days from now, in the form the app parses (FormatUtils.parseDate). */
    static String daysFromNow(int days) {
        return java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(java.time.ZoneOffset.UTC)
                .format(java.time.Instant.now().plus(java.time.Duration.ofDays(days)));
    }

    static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static double priceOf(JSONObject bid) {
        JSONObject price = bid.optJSONObject("price_local");
        return price != null ? price.optDouble("amount", 0) : bid.optDouble("price", 0);
    }

    static int itemIdOf(JSONObject bid) {
        return bid.optInt("item_id");
    }

    static int sellerOf(Store db, JSONObject bid) {
        return bid.optInt("seller_id", -1);
    }

    static JSONObject addressOf(Store db, JSONObject body, int id) throws Exception {
        JSONObject address = new JSONObject(body.toString()).put("id", id);
        address.put("cep", body.optString("cep").replaceAll("[^0-9]", ""));
        address.put("shipping", new JSONArray().put(new JSONObject().put("provider", "CORREIOS")));
        return address;
    }

    static void updateAddressCount(Store db, int user) throws Exception {
        db.users.get(user).put("address_count", db.listOf(db.addresses, user).size());
    }

    static String checkAddress(JSONObject body) {
        if (body.optString("cep").replaceAll("[^0-9]", "").length() != 8) return "INVALID_CEP";
        if (body.optString("street").trim().isEmpty()) return "INVALID_STREET";
        if (body.optString("number").trim().isEmpty()) return "INVALID_NUMBER";
        if (body.optString("state").trim().isEmpty() || body.optString("city").trim().isEmpty()) return "INVALID_LOCATION";
        return null;
    }

    static String checkAccount(String bank, String agency, String number) {
        if (bank == null || bank.trim().isEmpty()) return "INVALID_BANK";
        if (!agency.replaceAll("[^0-9]", "").matches("[0-9]{4,5}")) return "INVALID_AGENCY";
        if (!number.replaceAll("[^0-9]", "").matches("[0-9]{4,12}")) return "INVALID_ACCOUNT";
        return null;
    }

    static boolean luhn(String number) {
        if (!number.matches("[0-9]{13,19}")) return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    /**
     * Only a few leading digits are checked, and anything else is "unknown". Numbers that card
     * networks give to other brands fall through to "unknown", and so do Mastercard's 2221–2720
     * range and Discover's 6011 numbers.
     */
    static String brand(String number) {
        if (number.startsWith("4")) return "visa";
        if (number.matches("5[1-5].*")) return "mastercard";
        if (number.matches("3[47].*")) return "amex";
        if (number.matches("3(0[0-5]|[68]).*")) return "diners";
        return "unknown";
    }

    static boolean validCpf(String cpf) {
        return AccountRoutes.validCpf(cpf == null ? "" : cpf.replaceAll("[^0-9]", ""));
    }
}
