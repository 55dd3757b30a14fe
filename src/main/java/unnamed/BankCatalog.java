package unnamed;

import java.text.Normalizer;
import java.util.Locale;

/**
 * The banks a withdrawal account can be held at, by the names shown in the bank spinner. The same
 * names are sent as bank_name and come back from the bank-account GET, so a saved account selects
 * its bank again.
 */
public final class BankCatalog {

    public static final String[] BANK_NAMES = {
            "Itaú",
            "Banco do Brasil",
            "Santander",
            "Caixa Econômica",
            "Bradesco",
            "HSBC"
    };

    private BankCatalog() {
    }

    /**
     * The catalog spelling of a bank name, matched without regard to case, accents or surrounding
     * spaces ("itau " gives "Itaú"). A name outside the catalog comes back trimmed.
     */
    public static String normalizeBankName(String name) {
        if (name == null) {
            return null;
        }
        String key = foldName(name);
        for (String bank : BANK_NAMES) {
            if (foldName(bank).equals(key)) {
                return bank;
            }
        }
        return name.trim();
    }

    private static String foldName(String name) {
        String decomposed = Normalizer.normalize(name.trim(), Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }
}
