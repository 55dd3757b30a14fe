/*
 * Converts between server strings and display text. Currency strings are reduced to digits, read
 * as cents and reformatted with chosen separators. Timestamps in a fixed UTC pattern with
 * milliseconds are parsed by parseDate, which the relative-time, day-count and short-date helpers
 * reuse. Every method builds its formatters on each call, so no state is shared between calls.
 */
package unnamed;

import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FormatUtils {
    /**
     * Strips the symbol's characters, commas and periods, then reads the remaining digits as
     * cents. For example, "R$1.234,56" with symbol "R$" and ',' becomes 123456, then 1234.56, then
     * "1.234,56". Null or unparseable input formats as zero.
     */
    public static String parseCurrency(final char decimalSeparator, final String currencySymbol,
            final String value) {
        double parsed;
        if (value == null) {
            parsed = 0;
        } else {
            // The symbol is placed inside a character class, so each of its characters is removed
            // wherever it appears, not only the whole symbol.
            String onlyNumbers = value.replaceAll("[" + currencySymbol + ",.]", "");
            try {
                parsed = Double.parseDouble(onlyNumbers);
            } catch (NumberFormatException ex) {
                parsed = 0;
            }
        }
        return formatCurrency(decimalSeparator, currencySymbol, parsed / 100d);
    }

    public static String formatCurrency(final char decimalSeparator, final String currencySymbol,
            double value) {
        NumberFormat numberFormat = NumberFormat.getNumberInstance();

        // Grouping uses whichever of ',' and '.' is not the decimal separator, so the two never
        // collide.
        boolean thousandsSeparatorAsComma = decimalSeparator == '.';
        int thousandsSeparator = thousandsSeparatorAsComma ? ',' : '.';

        DecimalFormatSymbols decimalFormatSymbols = ((DecimalFormat) numberFormat).getDecimalFormatSymbols();
        decimalFormatSymbols.setDecimalSeparator(decimalSeparator);
        decimalFormatSymbols.setGroupingSeparator((char) thousandsSeparator);
        decimalFormatSymbols.setCurrencySymbol(currencySymbol);
        numberFormat.setMinimumFractionDigits(2);
        ((DecimalFormat) numberFormat).setDecimalFormatSymbols(decimalFormatSymbols);

        return numberFormat.format(value);
    }

    public static Date parseDate(final String date) {
        if (date != null) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                        Locale.getDefault());
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                return dateFormat.parse(date);
            } catch (ParseException e) {
            }
        }

        return null;
    }

    public static String formatDate(final String date) {
        if (date == null) return "";

        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                    Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return SimpleDateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault())
                    .format(dateFormat.parse(date));
        } catch (ParseException e) {
            return "";
        }
    }

    public static CharSequence relativeTime(final String strDate) {
        Date date = parseDate(strDate);

        return date != null ?
                DateUtils.getRelativeTimeSpanString(date.getTime()).toString() : "";
    }

    public static int daysSince(final String strDate) {

        final Date date = parseDate(strDate);
        if (date == null) {
            return -1;
        } else {
            // Now is subtracted from the date, so past dates give negative counts. Integer
            // division truncates toward zero, so 36 hours ago gives -129600000 / 86400000 = -1,
            // the same value returned for an unparseable date.
            final long diff = date.getTime() - new Date().getTime();
            return (int) (diff / 86400000L);
        }
    }

    public static String formatShortDate(final String strDate) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy",
                ApiUrls.brazilLocale);

        final Date date = parseDate(strDate);

        // Returns null rather than an empty string when the date cannot be parsed, unlike
        // formatDate.
        return date == null ? null : dateFormat.format(date);
    }

}
