package com.branobex.yop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.branobex.yop.stub.PaymentRoutes;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import unnamed.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Payments, wallet, shipping and addresses, run as a user runs them, against the stand-in server. */
public class PaymentTest extends AppHost {

    /**
     * Casts the view to TextView and reads its text. It throws if the id is not in the current
     * layout yet, so waits that can run before the layout is set check `findViewById` for null
     * first.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Gives the user a VALIDATED checking account in the server's bank list, so the withdraw
     * button asks for confirmation. Without an account, as in `newBankAccountForm`, the same
     * button opens the new account form instead.
     */
    private void validatedAccount(int user) throws Exception {
        server.store.listOf(server.store.banks, user).add(new JSONObject().put("status", "VALIDATED")
                .put("type", "CHECKING").put("bank_name", "Itaú").put("bank_agency_number", "1234")
                .put("bank_account_number", "56789-0").put("person_name", "Ana Souza").put("person_type", "PHYSICAL"));
    }

    @Test
    public void myMoneyShowsBalancesAndWithdrawsToTheValidatedAccount() throws Exception {
        int ana = signIn("ana");
        // Seeds 150 as withdrawable and 40 in escrow; the screen must show these as available and
        // not yet available.
        PaymentRoutes.moneyOf(server.store, ana).put("withdrawable", 150.0).put("escrow", 40.0);
        validatedAccount(ana);

        Activity home = launch(startIntent("yop://money"));
        // The null check comes first because the money layout may not be inflated when polling
        // starts.
        waitFor(() -> home.findViewById(R.id.txt_available) != null && text(home, R.id.txt_available).equals("R$ 150,00"));
        assertEquals("R$ 40,00", text(home, R.id.txt_not_available));
        // The total in account is the sum of both balances: 150 + 40 = 190, shown as "R$ 190,00".
        assertEquals("R$ 190,00", text(home, R.id.txt_in_account));
        waitFor(() -> text(home, R.id.txt_bank_name).equals("Itaú"));

        // With a validated account, the withdraw button shows a confirmation AlertDialog, and its
        // positive button sends the request.
        home.findViewById(R.id.btn_withdraw).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.store.withdrawals.size() == 1);
        // The request carries the whole withdrawable balance (150), and the server then sets
        // withdrawable to 0; this makes the second withdraw below an empty one.
        assertEquals(150.0, server.store.withdrawals.get(0).getDouble("amount"), 0.001);
        assertEquals(0.0, PaymentRoutes.moneyOf(server.store, ana).getDouble("withdrawable"), 0.001);
        // The success popup is a custom dialog with an accept button; it is closed so the next
        // dialog checks start from a clean state.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_accept) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_accept).performClick();

        // Nothing left to withdraw: the server refuses, and no success popup comes.
        home.findViewById(R.id.btn_withdraw).performClick();
        // Confirms a second withdraw with nothing left, which the server refuses.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refusal shows as a toast with the text of `R.string.error_ws_location_nearest`,
        // compared through the activity so the check follows the app's resources.
        waitFor(() -> home.getString(R.string.error_ws_location_nearest).equals(ShadowToast.getTextOfLatestToast()));
        // The latest dialog is the confirmation just clicked, which has no accept button, so no
        // success popup was shown after it.
        assertEquals(null, ShadowDialog.getLatestDialog().findViewById(R.id.btn_accept));
    }

    /**
     * Opens the money screen by link and returns once the available amount starts with "R$",
     * meaning the balances have loaded, whatever their value.
     */
    private Activity moneyScreen() throws Exception {
        Activity home = launch(startIntent("yop://money"));
        // Checks only the currency prefix, because tests using this helper seed different balances
        // or none.
        waitFor(() -> home.findViewById(R.id.txt_available) != null && text(home, R.id.txt_available).startsWith("R$"));
        return home;
    }

    /**
     * Adds a coupon the way the user does: through the options menu item, the latest dialog's code
     * field and its accept button. The dialog is returned so callers can wait for it to close.
     */
    private Dialog addCouponCode(Activity home, String code) throws Exception {
        home.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.action_add_coupon));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.etxt_code_coupon)).setText(code);
        dialog.findViewById(R.id.btn_accept).performClick();
        return dialog;
    }

    @Test
    public void couponCodeAddsYopCashListedInCoupons() throws Exception {
        int ana = signIn("ana");
        // Registers a promo code worth 20 under the upper-case key.
        server.store.promoCodes.put("BEMVINDO", new JSONObject().put("amount", 20.0).put("title", "Boas-vindas"));
        Activity home = moneyScreen();

        // Typed in lower case yet expected to match "BEMVINDO", so the code's case is ignored
        // somewhere between the field and the server lookup.
        Dialog dialog = addCouponCode(home, "bemvindo");
        // Waiting for the dialog to close as well as for the new cash total ensures the accept
        // round trip has finished.
        waitFor(() -> !dialog.isShowing() && text(home, R.id.txt_yop_amount).contains("R$ 20,00"));
        // Exactly one coupon is recorded for the user.
        assertEquals(1, server.store.listOf(server.store.coupons, ana).size());

        home.findViewById(R.id.lyt_bonus_yop).performClick();
        // Tapping the bonus area leads to the coupon list screen.
        Activity coupons = follow(home, 2000);
        assertEquals("CouponsActivity", coupons.getClass().getSimpleName());
        waitFor(() -> ((android.widget.ListView) coupons.findViewById(R.id.lst_promotion)).getCount() == 1);
        android.widget.ListView list = (android.widget.ListView) coupons.findViewById(R.id.lst_promotion);
        // Builds the first row straight from the adapter, so its texts can be read without it
        // being laid out on screen.
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(visibleTexts(row).toString(), visibleTexts(row).contains("Boas-vindas"));
        // A row must show a period of the form "<text> yyyy - <text> yyyy", the coupon's start and
        // end with their years.
        assertTrue(visibleTexts(row).toString(), visibleTexts(row).stream().anyMatch(t -> t.matches(".+ \\d{4} - .+ \\d{4}")));
    }

    @Test
    public void unknownOrReusedCouponCodeIsRefused() throws Exception {
        int ana = signIn("ana");
        // Only BEMVINDO exists, so "NOPE" is unknown.
        server.store.promoCodes.put("BEMVINDO", new JSONObject().put("amount", 20.0));
        Activity home = moneyScreen();

        addCouponCode(home, "NOPE");
        // An unknown code is refused with an "Invalid code" toast.
        waitFor(() -> "Invalid code".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        addCouponCode(home, "BEMVINDO");
        waitFor(() -> server.store.listOf(server.store.coupons, ana).size() == 1);
        // Clears the previous toast; otherwise the wait below would be satisfied at once by the
        // earlier "Invalid code" toast.
        org.robolectric.shadows.ShadowToast.reset();
        addCouponCode(home, "BEMVINDO");
        // Waits for any new toast, since the refusal text for a reused code is not checked.
        waitFor(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
        assertEquals(1, server.store.listOf(server.store.coupons, ana).size());
        // The second use of the same code adds no coupon and no cash, so the balance stays at the
        // single 20.
        assertEquals(20.0, server.store.users.get(ana).getJSONObject("yop_cash_balance").getDouble("amount"), 0.001);
    }

    /** Two states with their cities, and one known postal code. */
    private void placesAndPostalCodes() throws Exception {
        // Places form a tree by `parent_id`: ids 2 and 3 are states under parent 1, ids 21 and 22
        // are cities of state 2, and id 31 is a city of state 3.
        server.store.places.add(new JSONObject().put("id", 2).put("name", "São Paulo").put("parent_id", 1));
        server.store.places.add(new JSONObject().put("id", 3).put("name", "Rio de Janeiro").put("parent_id", 1));
        server.store.places.add(new JSONObject().put("id", 21).put("name", "São Paulo").put("parent_id", 2));
        server.store.places.add(new JSONObject().put("id", 22).put("name", "Campinas").put("parent_id", 2));
        server.store.places.add(new JSONObject().put("id", 31).put("name", "Niterói").put("parent_id", 3));
        // The postal code "01310100" resolves to a street, neighbourhood, city and the state
        // abbreviation "SP".
        com.branobex.yop.stub.SellRoutes.addZipCode(server.store, "01310100", "Avenida Paulista", "Bela Vista", "São Paulo", "SP");
    }

    /**
     * Sets text directly with no key events; text watchers on the field still run, as they do for
     * any `setText`.
     */
    private static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    private static android.widget.Spinner spinner(Activity activity, int id) {
        return (android.widget.Spinner) activity.findViewById(id);
    }

    /** From My money without an account: the withdraw button opens the new account form, its intro dismissed. */
    private Activity newBankAccountForm() throws Exception {
        // Places are seeded before the screen opens so the form's state and city spinners have
        // data to load.
        placesAndPostalCodes();
        Activity home = moneyScreen();
        // The user has no bank account, so withdraw leads to the add-account screen.
        home.findViewById(R.id.btn_withdraw).performClick();
        Activity form = follow(home, 2000);
        assertEquals("AddBankActivity", form.getClass().getSimpleName());
        // Clicks the continue button of any showing dialog that has one, which dismisses the
        // form's intro popup.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.btn_continue) != null) d.findViewById(R.id.btn_continue).performClick();
        }
        // A filled city adapter shows that the place lists have arrived, so later spinner
        // selections land on real items.
        waitFor(() -> spinner(form, R.id.etxt_withdraw_city).getAdapter() != null
                && spinner(form, R.id.etxt_withdraw_city).getAdapter().getCount() > 0);
        return form;
    }

    /** Types the CEP (the field adds the dash) and leaves the field, which looks it up. */
    private static void enterPostalCode(Activity form, String cep) {
        // Focus is taken first so that the focus-lost call below is a real change from focused to
        // not focused.
        TextView field = (TextView) form.findViewById(R.id.etxt_cep);
        field.requestFocus();
        field.setText(cep);
        // Calls the listener directly with `hasFocus` false, the same as the user leaving the
        // field, which starts the lookup.
        field.getOnFocusChangeListener().onFocusChange(field, false);
    }

    private static void fillBankAccount(Activity form, String cpf) {
        // Spinner indexes, not labels, are chosen here; index 1 of banks, 2 of account types and 1
        // of entity types give the bank name and CHECKING type asserted in the next test.
        spinner(form, R.id.spinner_withdraw_bank).setSelection(1);
        spinner(form, R.id.spinner_account_type).setSelection(2);
        spinner(form, R.id.spinner_entity_type).setSelection(1);
        type(form, R.id.etxt_withdraw_account_number, "12345-6");
        type(form, R.id.etxt_withdraw_agency_number, "1234");
        type(form, R.id.etxt_withdraw_phone, "11999990000");
        type(form, R.id.etxt_withdraw_address, "Avenida Paulista");
        type(form, R.id.etxt_withdraw_number, "1000");
        // The CPF is a parameter so the same fill can produce an accepted form or one refused for
        // a short CPF.
        type(form, R.id.etxt_withdraw_cpf, cpf);
        type(form, R.id.etxt_withdraw_person_name, "Ana Souza");
    }

    @Test
    public void bankAccountAddedWithPostalCodeLookupThenEdited() throws Exception {
        int ana = signIn("ana");
        Activity form = newBankAccountForm();
        // States are the children of place 1, so the first state item is place 2, "São Paulo".
        assertEquals("São Paulo", spinner(form, R.id.spinner_withdraw_state).getAdapter().getItem(0));
        fillBankAccount(form, "52998224725");
        enterPostalCode(form, "01310100");
        // The lookup has finished once the state field shows the abbreviation "SP".
        waitFor(() -> "SP".equals(text(form, R.id.edit_state)));
        form.findViewById(R.id.btn_pay_offer_pay).performClick();
        waitFor(() -> !server.store.listOf(server.store.banks, ana).isEmpty());
        JSONObject account = server.store.listOf(server.store.banks, ana).get(0);
        assertEquals("VALIDATED", account.getString("status"));
        assertEquals("CHECKING", account.getString("type"));
        assertEquals("Itaú", account.getString("bank_name"));
        // The city comes from the first city of state 2, place 21, "São Paulo".
        assertEquals("São Paulo", account.getString("location_city"));
        // The postal code is stored as its 8 digits, without the dash the field adds.
        assertEquals("01310100", account.getString("zip_code"));

        // Edit from My money: only bank, type, agency and account change.
        Activity home = moneyScreen();
        // Waits for the account just saved to appear on the money screen before opening its edit
        // screen.
        waitFor(() -> text(home, R.id.txt_bank_name).equals("Itaú"));
        home.findViewById(R.id.btn_edit_account).performClick();
        Activity edit = follow(home, 2000);
        // The edit form is ready once it shows the stored agency number.
        waitFor(() -> text(edit, R.id.etxt_withdraw_agency_number).equals("1234"));
        type(edit, R.id.etxt_withdraw_agency_number, "4321");
        type(edit, R.id.etxt_withdraw_account_number, "65432-1");
        edit.findViewById(R.id.btn_pay_offer_pay).performClick();
        // The agency changes in place on the first stored account.
        waitFor(() -> "4321".equals(server.store.listOf(server.store.banks, ana).get(0).optString("bank_agency_number")));
        // `account` is the object read before the edit, so these checks rely on the server
        // updating that same object. The number typed as "65432-1" is stored as "654321", without
        // the dash, and the person name is left as it was.
        assertEquals("654321", account.getString("bank_account_number"));
        assertEquals("Ana Souza", account.getString("person_name"));
    }

    @Test
    public void bankAccountWithShortCpfOrIncompleteFormIsNotSent() throws Exception {
        int ana = signIn("ana");
        Activity form = newBankAccountForm();
        // Submitting an untouched form shows `error_incomplete_fields` in an AlertDialog.
        form.findViewById(R.id.btn_pay_offer_pay).performClick();
        assertEquals(form.getString(R.string.error_incomplete_fields),
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A 7-digit CPF with every other field complete gets as far as CPF validation.
        fillBankAccount(form, "5299822");
        enterPostalCode(form, "01310100");
        waitFor(() -> "SP".equals(text(form, R.id.edit_state)));
        form.findViewById(R.id.btn_pay_offer_pay).performClick();
        assertEquals(form.getString(R.string.invalid_cpf),
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A short pause lets any stray request reach the server, because a wait cannot prove that
        // something did not happen.
        Thread.sleep(300);
        assertTrue(server.store.listOf(server.store.banks, ana).isEmpty());
    }

    /** An accepted deal (ItemRoutes' bid form): the seller's item bought by the buyer at its price; returns the bid. */
    private JSONObject acceptedDeal(int seller, int buyer, String title, double price, boolean byCarrier) throws Exception {
        // The item is added as ACTIVE at the given price.
        JSONObject item = com.branobex.yop.stub.SellRoutes.addItem(server.store, seller, title, price, "ACTIVE");
        // Adding the CORREIOS shipping method lets the checkout offer a carrier shipment; without
        // it no shipping method is set on the item.
        if (byCarrier) item.put("shipping_methods", new org.json.JSONArray().put(new JSONObject().put("name", "CORREIOS")));
        // Two fresh ids: one for the conversation and one for the bid. The conversation's `bid_id`
        // and the bid's `conversation_id` point at each other, so both the chat link and the deal
        // link reach the same deal.
        int conversation = server.store.newId(), id = server.store.newId();
        server.store.conversations.put(conversation, new JSONObject().put("id", conversation).put("item_id", item.getInt("id"))
                .put("buyer_id", buyer).put("seller_id", seller).put("bid_id", id));
        // `price_local` is built by `PaymentRoutes.money`, the same helper used for balances
        // elsewhere, so amounts share one form.
        JSONObject bid = new JSONObject().put("id", id).put("item_id", item.getInt("id")).put("buyer_id", buyer)
                .put("seller_id", seller).put("price_local", PaymentRoutes.money(price)).put("status", "ACCEPTED")
                .put("date", "2026-12-16T10:00:00.000Z").put("offer_accepted_date", "2026-12-16T10:00:00.000Z")
                .put("conversation_id", conversation);
        // The bid is stored as ACCEPTED, the state in which the deal screen offers payment; tests
        // then watch its status move on.
        server.store.bids.put(id, bid);
        return bid;
    }

    /** Follows what the screen started, leaving the screen stopped beneath, as the device does. */
    private Activity forward(Activity from) throws Exception {
        // Calls the activity's own pause and stop steps by reflection, so the screen left behind
        // is paused and stopped before the next one is taken.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity.class, from, "performPause");
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity.class, from, "performStop",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, true),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "stop()"));
        // When a result comes back, the stopped screen then restarts through its usual lifecycle,
        // as on a device.
        return follow(from, 2000);
    }

    /** The deal screen from its link, then its pay button: the checkout. */
    private Activity checkout(int bidId) throws Exception {
        // Opens the deal by its link with the bid id.
        Activity deal = launch(startIntent("yop://myDeals?bid_id=" + bidId));
        assertEquals("DealDetailActivity", deal.getClass().getSimpleName());
        // Waits until the pay button carries the `PAY_WITH_YOP_PAY` tag, which shows the deal has
        // loaded in its pay state.
        waitFor(() -> deal.findViewById(R.id.btn_pay) != null && "PAY_WITH_YOP_PAY".equals(deal.findViewById(R.id.btn_pay).getTag()));
        deal.findViewById(R.id.btn_pay).performClick();
        // Checkout screens can take longer to start, hence the longer limit than other follows.
        Activity pay = follow(deal, 5000);
        assertEquals("PayItemActivity", pay.getClass().getSimpleName());
        return pay;
    }

    @Test
    public void checkoutByCardIsDeclinedUnlessThePaymentIsApproved() throws Exception {
        int seller = server.store.addUser("sam", "sam@mail.example", "secret1");
        int bia = signIn("bia");
        JSONObject bid = acceptedDeal(seller, bia, "Lamp", 240.0, false);
        savedCard(bia, "1111");
        // A cash balance of 30 is set on the buyer and must be taken off the 240 price before the
        // card charge.
        server.store.users.get(bia).put("yop_cash_balance", PaymentRoutes.money(30));
        Activity pay = checkout(bid.getInt("id"));
        waitFor(() -> text(pay, R.id.txt_pay_item_title).equals("Lamp") && text(pay, R.id.txt_pay_method).contains("1111"));
        // The R$ 210,00 left after the Yop Cash, in 5 installments.
        pay.findViewById(R.id.installments_container).performClick();
        // Tapping the installments area opens the installment choice screen.
        Activity choose = follow(pay, 2000);
        android.support.v7.widget.RecyclerView rows = choose.findViewById(R.id.rv_installments);
        waitFor(() -> rows.findViewHolderForAdapterPosition(4) != null);
        // Position 4 is the fifth row, which the final check shows as "5x of R$ 43,68".
        rows.findViewHolderForAdapterPosition(4).itemView.performClick();
        // Hands the choice screen's result intent back to the checkout by hand; the checkout is
        // then resumed so it shows the chosen plan.
        org.robolectric.Shadows.shadowOf(pay).receiveResult(choose.getIntent(), Activity.RESULT_OK,
                org.robolectric.Shadows.shadowOf(choose).getResultIntent());
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(pay);
        // 5 installments of 43,68 on the 210 left after the cash credit; 5 × 43,68 = 218,40, the
        // total paid checked at the end.
        waitFor(() -> visibleTexts(pay.getWindow().getDecorView()).toString().contains("43,68"));

        // With `paymentsApproved` still false the server declines the card.
        pay.findViewById(R.id.btn_pay_confirm).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.txt_alert_title) != null);
        Dialog declined = ShadowDialog.getLatestDialog();
        // The decline is a custom dialog titled with `error_51_title`, and the bid stays ACCEPTED.
        assertEquals(pay.getString(R.string.error_51_title), ((TextView) declined.findViewById(R.id.txt_alert_title)).getText().toString());
        assertEquals("ACCEPTED", bid.getString("status"));
        // The decline dialog must be closed before the pay button is pressed again.
        declined.findViewById(R.id.btn_close).performClick();

        // From here the server approves payments, so the same pay button now succeeds.
        server.store.paymentsApproved = true;
        pay.findViewById(R.id.btn_pay_confirm).performClick();
        Activity paid = follow(pay, 5000);
        assertEquals("DealDetailActivity", paid.getClass().getSimpleName());
        // The deal screen is reopened with `extra_popup` set, and the bid moves to
        // AWAITING_BOTH_FEEDBACKS.
        assertTrue(paid.getIntent().getBooleanExtra("extra_popup", false));
        assertEquals("AWAITING_BOTH_FEEDBACKS", bid.getString("status"));
        // The receipt shows 218,40 paid, the 30 cash credit subtracted and the 5 × 43,68 plan.
        waitFor(() -> visibleTexts(paid.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("Payment made",
                "Total paid", "R$ 218,40", "Yop Cash credit", "- R$ 30,00", "5x of R$ 43,68")));
    }

    @Test
    public void cardAddedFromCheckoutAfterAnInvalidNumberIsRefused() throws Exception {
        int seller = server.store.addUser("sam", "sam@mail.example", "secret1");
        int bia = signIn("bia");
        // The buyer's phone is marked verified before the checkout opens.
        server.store.users.get(bia).put("phone_verified", true);
        JSONObject bid = acceptedDeal(seller, bia, "Lamp", 100.0, false);
        Activity pay = checkout(bid.getInt("id"));
        waitFor(() -> text(pay, R.id.txt_pay_item_title).equals("Lamp"));

        pay.findViewById(R.id.lyt_payment_method).performClick();
        // `forward` is used because the checkout waits for a result from the method choice screen.
        Activity methods = forward(pay);
        assertEquals("SelectPaymentMethodActivity", methods.getClass().getSimpleName());
        methods.findViewById(R.id.lyt_add_cc).performClick();
        Activity add = follow(methods, 2000);
        assertEquals("AddCreditCardActivity", add.getClass().getSimpleName());

        // A card number that the app's validation refuses.
        type(add, R.id.etxt_pay_offer_number, "4111111111111112");
        type(add, R.id.etxt_pay_offer_cvv, "123");
        type(add, R.id.etxt_pay_offer_first, "Bia Lima");
        add.findViewById(R.id.etxt_pay_offer_expiration_date).requestFocus();
        // Focusing the expiry field opens a month and year picker dialog.
        Dialog date = ShadowDialog.getLatestDialog();
        ((android.widget.NumberPicker) date.findViewById(R.id.month_picker)).setValue(4);
        ((android.widget.NumberPicker) date.findViewById(R.id.year_picker)).setValue(2030);
        date.findViewById(R.id.txt_confirm).performClick();
        // A month picker value of 4 shows as "05", so the picker counts months from zero.
        assertEquals("05/2030", text(add, R.id.etxt_pay_offer_expiration_date));
        add.findViewById(R.id.btn_pay_offer_pay).performClick();
        // The refusal is an AlertDialog with `invalid_credit_card_number`.
        assertEquals(add.getString(R.string.invalid_credit_card_number),
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No card token was created on the server, so the refused number never left the app.
        assertTrue(server.store.cardTokens.isEmpty());

        // Only the number is retyped; the other fields keep their values.
        type(add, R.id.etxt_pay_offer_number, "4111111111111111");
        add.findViewById(R.id.btn_pay_offer_pay).performClick();
        waitFor(() -> server.store.listOf(server.store.wallets, bia).size() == 1);
        // Once the card is saved, the flow goes back to the checkout.
        Activity back = follow(add, 3000);
        assertEquals("PayItemActivity", back.getClass().getSimpleName());
        // The checkout now shows the new card by its last four digits.
        waitFor(() -> text(back, R.id.txt_pay_method).equals("Visa ending in 1111"));
        // The server stores the card detail masked except for those four digits.
        assertEquals("XXXX-XXXX-XXXX-1111", server.store.listOf(server.store.wallets, bia).get(0).getString("detail"));
    }

    @Test
    public void paidDealGetsATrackingNumberOfTheRightFormFromTheSellersDealScreen() throws Exception {
        int sam = signIn("sam");
        int bia = server.store.addUser("bia", "bia@mail.example", "secret1");
        // Price 1500 with carrier shipping, sold by the signed-in user.
        JSONObject bid = acceptedDeal(sam, bia, "Lamp", 1500.0, true);
        // Bia pays by card with Correios shipping to her address, as her phone posts it, and the payment is approved.
        server.store.shippingBudgets.put(1, new JSONObject().put("provider", "CORREIOS").put("price", 25.0)
                .put("address_id", savedAddress(bia).getInt("id")));
        // The payment is approved, so `PaymentRoutes.pay` moves the deal past ACCEPTED.
        server.store.paymentsApproved = true;
        // Pays straight through the server routes with budget 1 and the saved card; the total 1525
        // is the 1500 price plus the 25 budget.
        PaymentRoutes.pay(server.store, bia, bid, new JSONObject().put("shipping_budget_id", 1).put("payment_conditions",
                new org.json.JSONArray().put(new JSONObject().put("id", savedCard(bia, "1111").getInt("id")).put("total", 1525))));
        Activity deal = launch(startIntent("yop://myDeals?bid_id=" + bid.getInt("id")));
        // The seller's view shows the fee taken off the price: 1500 − 150 = 1350, a fee of 10%
        // here.
        waitFor(() -> visibleTexts(deal.getWindow().getDecorView()).containsAll(java.util.Arrays.asList(
                "R$ 1.500,00", "Yop Pay fee", "- R$ 150,00", "R$ 1.350,00")));
        ((android.support.v7.widget.RecyclerView) deal.findViewById(R.id.recycler_view)).scrollToPosition(3);
        waitFor(() -> visibleTexts(deal.getWindow().getDecorView()).contains("Avenida Rio Branco, 50"));
        deal.findViewById(R.id.btn_shipment).performClick();
        Activity tracking = follow(deal, 2000);
        assertEquals("TrackingNumberActivity", tracking.getClass().getSimpleName());

        // This number has a letter where the ninth digit should be, so the field is marked in
        // error and the button stays disabled.
        type(tracking, R.id.edit_tracking, "AA12345678XBB");
        android.support.design.widget.TextInputLayout layout =
                (android.support.design.widget.TextInputLayout) tracking.findViewById(R.id.text_input_tracking);
        assertEquals(tracking.getString(R.string.error_tracking_number), String.valueOf(layout.getError()));
        assertTrue(!tracking.findViewById(R.id.btn_enter_tracking).isEnabled());

        // Two letters, nine digits and two letters: accepted, so the button is enabled.
        type(tracking, R.id.edit_tracking, "AA123456789BB");
        assertTrue(tracking.findViewById(R.id.btn_enter_tracking).isEnabled());
        tracking.findViewById(R.id.btn_enter_tracking).performClick();
        // The number is stored under the bid's shipping, and the screen finishes.
        waitFor(() -> "AA123456789BB".equals(bid.optJSONObject("shipping").optString("tracking_number")));
        assertTrue(tracking.isFinishing());
    }

    @Test
    public void myCardsListsTheSavedCardsAndRemovesOne() throws Exception {
        int bia = signIn("bia");
        savedCard(bia, "1111");
        savedCard(bia, "4242");
        // Built directly, not by link, because the card list needs no deal or route.
        Activity cards = org.robolectric.Robolectric.buildActivity(com.branobex.yop.activities.MyCardsActivity.class).setup().get();
        android.widget.ListView list = (android.widget.ListView) cards.findViewById(R.id.lst_cards);
        waitFor(() -> list.getAdapter().getCount() == 2);
        View first = list.getAdapter().getView(0, null, list);
        // The first row shows 4242, the card saved last, so the newest card comes first.
        assertTrue(visibleTexts(first).toString(), visibleTexts(first).toString().contains("4242"));

        // Removing asks for confirmation in an AlertDialog, and only the positive button deletes.
        first.findViewById(R.id.btn_remove_card).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, server.store.listOf(server.store.wallets, bia).size());
        // The remaining card is the one saved first.
        assertEquals("XXXX-XXXX-XXXX-1111", server.store.listOf(server.store.wallets, bia).get(0).getString("detail"));
    }

    @Test
    public void bankSlipWithAChangedEmailIsPaidAndItsSlipViewed() throws Exception {
        int seller = server.store.addUser("sam", "sam@mail.example", "secret1");
        int bia = signIn("bia");
        JSONObject bid = acceptedDeal(seller, bia, "Lamp", 100.0, false);
        Activity pay = checkout(bid.getInt("id"));
        waitFor(() -> text(pay, R.id.txt_pay_item_title).equals("Lamp"));
        pay.findViewById(R.id.lyt_payment_method).performClick();
        Activity methods = forward(pay);
        methods.findViewById(R.id.lyt_bank_slip).performClick();
        Activity slip = forward(methods);
        assertEquals("PayWithBankSlipActivity", slip.getClass().getSimpleName());
        // The slip form is prefilled with the account email.
        waitFor(() -> text(slip, R.id.etxt_mail).equals("bia@mail.example"));

        // The email is changed before the slip is generated, to check the server profile follows
        // the form.
        type(slip, R.id.etxt_mail, "bia.lima@mail.example");
        type(slip, R.id.etxt_first_name, "Bia Lima");
        type(slip, R.id.etxt_cpf, "52998224725");
        type(slip, R.id.etxt_cep, "01310100");
        type(slip, R.id.etxt_street, "Avenida Paulista");
        type(slip, R.id.etxt_street_number, "1000");
        type(slip, R.id.etxt_state, "SP");
        slip.findViewById(R.id.btn_generate_bank_slip).performClick();
        // The confirmation popup must be accepted before the data is sent.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_accept).performClick();
        // The server profile now holds the new email.
        waitFor(() -> "bia.lima@mail.example".equals(server.store.users.get(bia).optString("email")));
        Activity review = forward(slip);
        assertEquals("PayItemActivity", review.getClass().getSimpleName());
        // The checkout now names the bank slip as the payment method.
        waitFor(() -> text(review, R.id.txt_pay_with).equals(review.getString(R.string.bank_slip_method)));

        server.store.paymentsApproved = true;
        review.findViewById(R.id.btn_pay_confirm).performClick();
        Activity paid = follow(review, 5000);
        assertEquals("DealDetailActivity", paid.getClass().getSimpleName());
        // An approved slip payment leaves the bid awaiting payment and the payment waiting for the
        // slip, not paid.
        assertEquals("AWAITING_PAYMENT", bid.getString("status"));
        // The deal screen shows "Pay the bank slip by dd/mm/yyyy." followed by more text.
        waitFor(() -> visibleTexts(paid.getWindow().getDecorView()).stream().anyMatch(t -> t.matches("Pay the bank slip by \\d\\d/\\d\\d/\\d{4}\\..*")));
        // The slip's URL is read from the first detail of the bid's receipt.
        String url = bid.getJSONObject("receipt").getJSONArray("details").getJSONObject(0).getString("url");
        assertEquals("WAITING_BANK_SLIP", bid.getJSONObject("payment").getString("status"));

        android.content.Intent view = new android.content.Intent(paid, com.branobex.yop.activities.ViewBankSlipActivity.class)
                .putExtra("extra_url", url);
        // The viewer screen is given the URL in `extra_url` and loads it in its WebView.
        Activity page = org.robolectric.Robolectric.buildActivity(com.branobex.yop.activities.ViewBankSlipActivity.class, view).setup().get();
        android.webkit.WebView web = (android.webkit.WebView) page.findViewById(R.id.webView);
        assertEquals(url, org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl());
        // Fetching the same URL through the server's interceptor shows the slip page carries the
        // 100,00 price.
        okhttp3.Response served = new okhttp3.OkHttpClient.Builder().addInterceptor(server.interceptor()).build()
                .newCall(new okhttp3.Request.Builder().url(url).build()).execute();
        assertTrue(served.body().string().contains("R$ 100,00"));
    }

    private JSONObject savedAddress(int user) throws Exception {
        // A fresh id keeps this address distinct from other ids handed out by the store in the
        // same test.
        JSONObject address = new JSONObject().put("id", server.store.newId()).put("street", "Avenida Rio Branco")
                .put("number", "50").put("cep", "20040002").put("neighbourhood", "Centro").put("state", "RJ")
                .put("city", "Rio de Janeiro").put("name_contact", "Bia Lima").put("email_contact", "bia@mail.example")
                .put("phone_contact", "21999990000");
        server.store.listOf(server.store.addresses, user).add(address);
        return address;
    }

    @Test
    public void savedAddressChosenForShippingAddsItsBudgetToTheCheckout() throws Exception {
        int seller = server.store.addUser("sam", "sam@mail.example", "secret1");
        int bia = signIn("bia");
        savedAddress(bia);
        // The profile's address count is set to match the one saved address.
        server.store.users.get(bia).put("address_count", 1);
        JSONObject bid = acceptedDeal(seller, bia, "Lamp", 100.0, true);
        Activity pay = checkout(bid.getInt("id"));
        waitFor(() -> text(pay, R.id.txt_pay_item_title).equals("Lamp"));

        pay.findViewById(R.id.lyt_shipping_method).performClick();
        Activity shipment = forward(pay);
        assertEquals("ShipmentActivity", shipment.getClass().getSimpleName());
        // The shipment screen lists the saved addresses, one row here.
        waitFor(() -> shipment.findViewById(R.id.rv_addresses) != null
                && ((android.support.v7.widget.RecyclerView) shipment.findViewById(R.id.rv_addresses)).getAdapter().getItemCount() == 1);
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) shipment.findViewById(R.id.rv_addresses);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        assertTrue(visibleTexts(list).toString(), visibleTexts(list).contains("Bia Lima"));
        // Choosing the address requests a shipping budget from the server, after which the flow
        // returns to the checkout.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> !server.store.shippingBudgets.isEmpty());
        Activity review = follow(shipment, 5000);
        assertEquals("PayItemActivity", review.getClass().getSimpleName());
        // The address is shown as street plus number.
        waitFor(() -> text(review, R.id.txt_address_selected).equals("Avenida Rio Branco 50"));
        assertEquals("R$ 25,00", text(review, R.id.shipment_amount));
        // The 100 price plus the 25 budget gives 125.
        assertEquals("R$ 125,00", text(review, R.id.final_price));
    }

    @Test
    public void newAddressWithStateAndCityListsIsSavedAndUsedForShipping() throws Exception {
        int seller = server.store.addUser("sam", "sam@mail.example", "secret1");
        int bia = signIn("bia");
        placesAndPostalCodes();
        // This postal code resolves to a street and neighbourhood but an empty city and state.
        com.branobex.yop.stub.SellRoutes.addZipCode(server.store, "20040002", "Avenida Rio Branco", "Centro", "", "");
        JSONObject bid = acceptedDeal(seller, bia, "Lamp", 100.0, true);
        Activity pay = checkout(bid.getInt("id"));
        waitFor(() -> text(pay, R.id.txt_pay_item_title).equals("Lamp"));
        pay.findViewById(R.id.lyt_shipping_method).performClick();
        Activity shipment = forward(pay);
        // With no saved addresses the shipment screen opens on the postal code form.
        waitFor(() -> shipment.findViewById(R.id.edit_cep) != null);

        type(shipment, R.id.edit_cep, "20040002");
        shipment.findViewById(R.id.btn_enter_cep).performClick();
        // Two cities mean the first state, "São Paulo" (place 2), was chosen, since it has cities
        // 21 and 22.
        waitFor(() -> shipment.findViewById(R.id.spinner_city) != null
                && spinner(shipment, R.id.spinner_city).getAdapter() != null
                && spinner(shipment, R.id.spinner_city).getAdapter().getCount() == 2);
        assertEquals("Avenida Rio Branco", text(shipment, R.id.edit_street));
        assertEquals("São Paulo", spinner(shipment, R.id.spinner_state).getSelectedItem());
        // Index 1 is the second city of state 2, "Campinas", which is stored with the address.
        spinner(shipment, R.id.spinner_city).setSelection(1);
        type(shipment, R.id.edit_number, "50");
        type(shipment, R.id.edit_name, "Bia Lima");
        type(shipment, R.id.edit_email, "bia@mail.example");
        type(shipment, R.id.edit_phone, "21999990000");
        shipment.findViewById(R.id.btn_continue).performClick();
        // The new address is saved on the server before the flow returns to the checkout.
        waitFor(() -> server.store.listOf(server.store.addresses, bia).size() == 1);
        JSONObject saved = server.store.listOf(server.store.addresses, bia).get(0);
        assertEquals("Campinas", saved.getString("city"));
        assertEquals("20040002", saved.getString("cep"));
        Activity review = follow(shipment, 5000);
        assertEquals("PayItemActivity", review.getClass().getSimpleName());
        waitFor(() -> text(review, R.id.txt_address_selected).equals("Avenida Rio Branco 50"));
        // The budget for this address is 15.
        assertEquals("R$ 15,00", text(review, R.id.shipment_amount));
    }

    @Test
    public void checkoutFromTheChatLinkPaysTheSavedCardPickedFromTheList() throws Exception {
        int seller = server.store.addUser("sam", "sam@mail.example", "secret1");
        int bia = signIn("bia");
        // The phone is marked verified on the server; the chat start fetches it with the profile.
        server.store.users.get(bia).put("phone_verified", true);
        JSONObject older = savedCard(bia, "1111");
        savedCard(bia, "4242");
        JSONObject bid = acceptedDeal(seller, bia, "Lamp", 100.0, false);
        // Started from the chat link: the verified phone comes with the profile that the start's sync fetches.
        Activity chat = launch(startIntent("yop://chat/" + bid.getInt("conversation_id")));
        TextView buy = chat.findViewById(R.id.btn_chat_left);
        // The left chat button must be visible and read `purchase_offer` before it is tapped.
        waitFor(() -> buy.isShown() && buy.getText().toString().equals(chat.getString(R.string.purchase_offer)));
        buy.performClick();
        Activity pay = follow(chat, 5000);
        // The checkout starts on 4242, the card saved last.
        waitFor(() -> text(pay, R.id.txt_pay_method).equals("Visa ending in 4242"));

        pay.findViewById(R.id.lyt_payment_method).performClick();
        Activity methods = forward(pay);
        methods.findViewById(R.id.lyt_add_cc).performClick();
        Activity cards = forward(methods);
        assertEquals("PaymentMethodActivity", cards.getClass().getSimpleName());
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) cards.findViewById(R.id.card_rv);
        // Row 1 is the card saved first, 1111, since the newest card is listed first.
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertTrue(visibleTexts(row).toString(), visibleTexts(row).toString().contains("1111"));
        row.performClick();
        Activity review = forward(cards);
        waitFor(() -> text(review, R.id.txt_pay_method).equals("Visa ending in 1111"));

        server.store.paymentsApproved = true;
        review.findViewById(R.id.btn_pay_confirm).performClick();
        waitFor(() -> "AWAITING_BOTH_FEEDBACKS".equals(bid.optString("status")));
        // The payment condition uses the id of the card saved first, the one picked by hand.
        assertEquals(older.getInt("id"), bid.getJSONObject("payment").getJSONArray("conditions").getJSONObject(0).getInt("id"));
    }

    @Test
    public void bankSlipWithoutPayerDataIsRefusedAndTheFormOffered() throws Exception {
        int seller = server.store.addUser("sam", "sam@mail.example", "secret1");
        int bia = signIn("bia");
        JSONObject bid = acceptedDeal(seller, bia, "Lamp", 100.0, false);
        server.store.paymentsApproved = true;
        Activity pay = checkout(bid.getInt("id"));
        // The checkout opens on the bank slip method when the buyer has no saved card.
        waitFor(() -> text(pay, R.id.txt_pay_with).equals(pay.getString(R.string.bank_slip_method)));

        // No payer data has been entered, so even with approvals on the payment is refused.
        pay.findViewById(R.id.btn_pay_confirm).performClick();
        // The refusal dialog offers a button to change the payer data.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_change_data) != null);
        // The bid stays ACCEPTED after the refusal.
        assertEquals("ACCEPTED", bid.getString("status"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_change_data).performClick();
        // The change-data button leads to the bank slip form.
        assertEquals("PayWithBankSlipActivity", follow(pay, 2000).getClass().getSimpleName());
    }
}
