package unnamed;

import java.util.regex.Pattern;

/**
 * Card brands told apart by the leading digits of the number (the BIN), each with the number
 * lengths it issues. UNKNOWN is the brand of any other number.
 */
public enum CardType {
    AMEX("^3[47]", 15),
    DINERSCLUB("^(30[0-5]|309|36|3[89])", 14, 16),
    DISCOVER("^(6011|64[4-9]|65|622(12[6-9]|1[3-9][0-9]|[2-8][0-9]{2}|9[01][0-9]|92[0-5]))", 16, 19),
    MASTERCARD("^(5[1-5]|222[1-9]|22[3-9][0-9]|2[3-6][0-9]{2}|27[01][0-9]|2720)", 16),
    MAESTRO("^(5[06-8]|6304|6759|676[1-3])", 12, 13, 14, 15, 16, 17, 18, 19),
    VISA("^4", 13, 16, 19),
    UNKNOWN(null);

    private static final int MIN_LENGTH = 12;
    private static final int MAX_LENGTH = 19;

    private final Pattern prefix;
    private final int[] lengths;

    CardType(String prefix, int... lengths) {
        this.prefix = prefix == null ? null : Pattern.compile(prefix);
        this.lengths = lengths;
    }

    /**
     * The brand of a whole or partly typed number, e.g. "4111" is VISA and "3782" AMEX. Spaces and
     * dashes are ignored. Never null.
     */
    public static CardType detect(String number) {
        String digits = digitsOf(number);
        if (digits.length() > 0) {
            for (CardType type : values()) {
                if (type.prefix != null && type.prefix.matcher(digits).find()) {
                    return type;
                }
            }
        }
        return UNKNOWN;
    }

    /**
     * True for a complete number: only digits (spaces and dashes aside), a length the brand
     * issues (12 to 19 digits for an unknown brand) and a correct Luhn check digit.
     */
    public static boolean isValid(CharSequence number) {
        if (number == null) {
            return false;
        }
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if ((c < '0' || c > '9') && c != ' ' && c != '-') {
                return false;
            }
        }
        String digits = digitsOf(number);
        if (digits.length() < MIN_LENGTH || digits.length() > MAX_LENGTH) {
            return false;
        }
        CardType type = detect(digits);
        if (type != UNKNOWN && !type.issuesLength(digits.length())) {
            return false;
        }
        return luhn(digits);
    }

    private boolean issuesLength(int length) {
        for (int l : lengths) {
            if (l == length) {
                return true;
            }
        }
        return false;
    }

    /**
     * From the rightmost digit, every second digit is doubled (9 subtracted above 9); the sum of
     * all digits must be a multiple of 10.
     */
    private static boolean luhn(String digits) {
        int sum = 0;
        boolean doubled = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = digits.charAt(i) - '0';
            if (doubled) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }

    private static String digitsOf(CharSequence number) {
        StringBuilder digits = new StringBuilder();
        if (number != null) {
            for (int i = 0; i < number.length(); i++) {
                char c = number.charAt(i);
                if (c >= '0' && c <= '9') {
                    digits.append(c);
                }
            }
        }
        return digits.toString();
    }
}
