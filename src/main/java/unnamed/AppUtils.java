package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's static helpers: static map URLs, input validation (email, CPF, CNPJ, bank agency and
 * account), money and card formatting, keyboard and input helpers, camera files, bitmap downloads
 * and list styling.
 */
public class AppUtils {

    /** The FileProvider authority is the package name plus this suffix. */
    public static final String FILE_PROVIDER_SUFFIX = ".fileprovider";

    private AppUtils() {
    }

    // ---------------------------------------------------------------------------------------------
    // Maps
    // ---------------------------------------------------------------------------------------------

    /**
     * A static map image of width x height pixels centred on the point with a marker there, or
     * null while either size is not positive (a view not laid out yet).
     */
    public static String mapUrl(double latitude, double longitude, int width, int height, String zoom) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        String center = latitude + "," + longitude;
        return "https://maps.googleapis.com/maps/api/staticmap?center=" + center
                + "&zoom=" + zoom + "&size=" + width + "x" + height + "&markers=" + center;
    }

    /**
     * The item page's map, which is asked for in the pass that makes its view visible, before the view has a size:
     * a size not known yet is the static map's largest (640 x 320), which the view scales to fit.
     */
    public static String buildUrl(double latitude, double longitude, int width, int height, String zoom) {
        return mapUrl(latitude, longitude, width > 0 ? width : 640, height > 0 ? height : 320, zoom);
    }

    // ---------------------------------------------------------------------------------------------
    // Encoding
    // ---------------------------------------------------------------------------------------------

    /** Encodes the text (UTF-8) as Base64 on one line. */
    public static String encrypt(String text) {
        if (text == null) {
            return null;
        }
        return Base64.encodeToString(text.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }

    // ---------------------------------------------------------------------------------------------
    // Validation
    // ---------------------------------------------------------------------------------------------

    public static boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.toString().trim()).matches();
    }

    /** A CPF: 11 digits (punctuation ignored), not all equal, with both check digits right. */
    public static boolean isValidCpf(CharSequence cpf) {
        if (cpf == null) {
            return false;
        }
        String digits = cpf.toString().replaceAll("[^0-9]", "");
        if (digits.length() != 11 || allSame(digits)) {
            return false;
        }
        int[] d = toDigits(digits);
        for (int check = 9; check <= 10; check++) {
            int sum = 0;
            for (int i = 0; i < check; i++) {
                sum += d[i] * (check + 1 - i);
            }
            int expected = (sum * 10) % 11 % 10;
            if (d[check] != expected) {
                return false;
            }
        }
        return true;
    }

    /** A CNPJ: 14 digits (punctuation ignored), not all equal, with both check digits right. */
    public static boolean isValidCnpj(CharSequence cnpj) {
        if (cnpj == null) {
            return false;
        }
        String digits = cnpj.toString().replaceAll("[^0-9]", "");
        if (digits.length() != 14 || allSame(digits)) {
            return false;
        }
        int[] d = toDigits(digits);
        int[] weights = {6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2};
        for (int check = 12; check <= 13; check++) {
            int sum = 0;
            for (int i = 0; i < check; i++) {
                sum += d[i] * weights[i + 13 - check];
            }
            int rest = sum % 11;
            int expected = rest < 2 ? 0 : 11 - rest;
            if (d[check] != expected) {
                return false;
            }
        }
        return true;
    }

    /**
     * The agency in the form the bank form builds: four digits, or four digits, a dash and a check
     * digit for Banco do Brasil and Bradesco; either for other banks.
     */
    public static boolean isValidAgency(String bank, String agency) {
        if (agency == null) {
            return false;
        }
        String name = bank != null ? bank : "";
        switch (name) {
            case "Itaú":
            case "Santander":
            case "Caixa Econômica":
            case "HSBC":
                return matchesPattern("[0-9]{4}", agency);
            case "Banco do Brasil":
            case "Bradesco":
                return matchesPattern("[0-9]{4}-[0-9Xx]", agency);
            default:
                return matchesPattern("[0-9]{4}(-[0-9Xx])?", agency);
        }
    }

    /**
     * The account in the form the bank form builds: digits, a dash and a check digit, with the
     * bank's number of digits (Itaú 5, HSBC 6, Bradesco 7, Santander and Caixa 8); Banco do Brasil
     * takes up to 12 digits with an optional check digit.
     */
    public static boolean isValidAccount(String bank, String account) {
        if (account == null) {
            return false;
        }
        String name = bank != null ? bank : "";
        switch (name) {
            case "Itaú":
                return matchesPattern("[0-9]{5}-[0-9Xx]", account);
            case "HSBC":
                return matchesPattern("[0-9]{6}-[0-9Xx]", account);
            case "Bradesco":
                return matchesPattern("[0-9]{7}-[0-9Xx]", account);
            case "Santander":
            case "Caixa Econômica":
                return matchesPattern("[0-9]{8}-[0-9Xx]", account);
            default:
                return matchesPattern("[0-9]{1,12}(-?[0-9Xx])?", account);
        }
    }

    /** Whether the whole text matches the regular expression. */
    public static boolean matchesPattern(String regex, String text) {
        return text != null && text.matches(regex);
    }

    private static boolean allSame(String digits) {
        for (int i = 1; i < digits.length(); i++) {
            if (digits.charAt(i) != digits.charAt(0)) {
                return false;
            }
        }
        return true;
    }

    private static int[] toDigits(String digits) {
        int[] d = new int[digits.length()];
        for (int i = 0; i < d.length; i++) {
            d[i] = digits.charAt(i) - '0';
        }
        return d;
    }

    // ---------------------------------------------------------------------------------------------
    // Formatting
    // ---------------------------------------------------------------------------------------------

    /** The email trimmed and lower-cased; "" for none. */
    public static String formatEmail(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.US);
    }

    /**
     * A formatted price (e.g. "R$ 1.234,56") with its cents, the two digits after the last
     * separator, drawn at proportion of the text size. Text without cents is returned as is.
     */
    public static CharSequence formatPrice(String price, float proportion) {
        if (price == null) {
            return "";
        }
        SpannableString text = new SpannableString(price);
        int length = price.length();
        if (length >= 3) {
            char separator = price.charAt(length - 3);
            if ((separator == ',' || separator == '.')
                    && Character.isDigit(price.charAt(length - 2)) && Character.isDigit(price.charAt(length - 1))) {
                text.setSpan(new RelativeSizeSpan(proportion), length - 3, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }

    /**
     * A balance for display: a plain number gets the current currency symbol and two decimals
     * with the given decimal separator (e.g. "12.5" with "," gives "R$ 12,50"); text that is
     * already formatted is returned as is; null gives "".
     */
    public static String formatBalance(Context context, String balance, String separator) {
        if (balance == null) {
            return "";
        }
        double amount;
        try {
            amount = Double.parseDouble(balance.trim());
        } catch (NumberFormatException e) {
            return balance;
        }
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        char decimal = TextUtils.isEmpty(separator) ? '.' : separator.charAt(0);
        symbols.setDecimalSeparator(decimal);
        symbols.setGroupingSeparator(decimal == ',' ? '.' : ',');
        DecimalFormat format = new DecimalFormat("#,##0.00", symbols);
        return AppPreferences.getCurrentCurrency(context) + " " + format.format(amount);
    }

    /** The last count characters of the text (all of it when shorter); "" for none. */
    public static String lastCharacters(String text, int count) {
        if (text == null) {
            return "";
        }
        return text.length() <= count ? text : text.substring(text.length() - count);
    }

    /** The last count digits of a card number, whatever masking it carries. */
    public static String lastDigits(String number, int count) {
        return lastCharacters(number == null ? null : number.replaceAll("[^0-9]", ""), count);
    }

    /** The part of a card number shown after "ending in": its last count digits. */
    public static String maskCardNumber(String number, int count) {
        return lastDigits(number, count);
    }

    /** A card number as it is shown on a card: "•••• •••• •••• 1234". */
    public static String formatCardNumber(String number) {
        return "\u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 " + lastDigits(number, 4);
    }

    /** A card brand for display, first letter upper case ("visa" gives "Visa"). */
    public static String formatCardHolder(String brand) {
        if (TextUtils.isEmpty(brand)) {
            return "";
        }
        return brand.substring(0, 1).toUpperCase(ApiUrls.brazilLocale) + brand.substring(1);
    }

    /** The drawable of a card brand (Visa, Mastercard, Diners), or 0 for other brands. */
    public static int cardBrandIcon(String brand) {
        if (brand == null) {
            return 0;
        }
        String name = brand.toLowerCase(Locale.US);
        if (name.contains("visa")) {
            return R.drawable.ic_visa_enabled;
        } else if (name.contains("master")) {
            return R.drawable.ic_master_enabled;
        } else if (name.contains("diners")) {
            return R.drawable.ic_diners_enabled;
        }
        return 0;
    }

    public static int cardIconRes(String brand) {
        return cardBrandIcon(brand);
    }

    // ---------------------------------------------------------------------------------------------
    // Keyboard and input
    // ---------------------------------------------------------------------------------------------

    public static void hideKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** Touching anything in the view tree other than a text field hides the keyboard. */
    public static void setupView(final Activity activity, View view) {
        if (view == null) {
            return;
        }
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(activity, v);
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setupView(activity, group.getChildAt(i));
            }
        }
    }

    /** Codes (tracking numbers) are typed in capitals: letters are upper-cased as they are typed. */
    public static void applyTextFormatter(Activity activity, EditText editText) {
        addAllCaps(editText);
    }

    /** A code field (coupons): capitals as they are typed. */
    public static void setupInput(Activity activity, EditText editText) {
        addAllCaps(editText);
    }

    private static void addAllCaps(EditText editText) {
        if (editText == null) {
            return;
        }
        InputFilter[] filters = editText.getFilters();
        InputFilter[] withCaps = new InputFilter[filters.length + 1];
        System.arraycopy(filters, 0, withCaps, 0, filters.length);
        withCaps[filters.length] = new InputFilter.AllCaps();
        editText.setFilters(withCaps);
    }

    // ---------------------------------------------------------------------------------------------
    // Views
    // ---------------------------------------------------------------------------------------------

    /**
     * The app's refresh spinner colours. withOffset starts the spinner lower, below the tab strip
     * of the home screen's lists.
     */
    public static void styleRefreshLayout(Resources resources, SwipeRefreshLayout layout, boolean withOffset) {
        if (layout == null) {
            return;
        }
        layout.setColorSchemeColors(resources.getColor(R.color.swipe_refresh_color1),
                resources.getColor(R.color.swipe_refresh_color2),
                resources.getColor(R.color.swipe_refresh_color3),
                resources.getColor(R.color.swipe_refresh_color4));
        if (withOffset) {
            float density = resources.getDisplayMetrics().density;
            layout.setProgressViewOffset(false, 0, (int) (112 * density));
        }
    }

    public static void applyColors(Resources resources, SwipeRefreshLayout layout, boolean withOffset) {
        styleRefreshLayout(resources, layout, withOffset);
    }

    public static void applyRefreshStyle(Resources resources, SwipeRefreshLayout layout, boolean withOffset) {
        styleRefreshLayout(resources, layout, withOffset);
    }

    /**
     * Slides the floating sell button down out of view, below the screen's bottom edge (hide: the
     * list scrolls down, or the page shows its own prompt), or back into view.
     */
    public static void updateButton(View button, Activity activity, boolean hide) {
        if (button == null) {
            return;
        }
        float hidden = button.getHeight();
        if (button.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            hidden += ((ViewGroup.MarginLayoutParams) button.getLayoutParams()).bottomMargin;
        }
        button.animate().cancel();
        button.animate().translationY(hide ? hidden : 0).setDuration(200).start();
    }

    // ---------------------------------------------------------------------------------------------
    // Files and bitmaps
    // ---------------------------------------------------------------------------------------------

    /** A new empty JPEG file for a camera picture, in the app's pictures folder. */
    public static File createImageFile(Context context) throws IOException {
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(context.getFilesDir(), "Pictures");
        }
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        return File.createTempFile("JPEG_" + stamp + "_", ".jpg", dir);
    }

    /** A content:// URI for the file, which other apps (the camera) can write to. */
    public static android.net.Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + FILE_PROVIDER_SUFFIX, file);
    }

    /** Downloads and decodes an image; null on any failure. Call off the main thread. */
    public static Bitmap fetchBitmap(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (ApiClient.interceptor != null) {
            builder.addInterceptor(ApiClient.interceptor);
        }
        try {
            Request request = new Request.Builder().url(url).build();
            Response response = builder.build().newCall(request).execute();
            try {
                if (!response.isSuccessful() || response.body() == null) {
                    return null;
                }
                InputStream stream = response.body().byteStream();
                return BitmapFactory.decodeStream(stream);
            } finally {
                response.close();
            }
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    public static Bitmap decodeBitmap(String url) {
        return fetchBitmap(url);
    }
}
