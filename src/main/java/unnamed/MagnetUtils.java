package unnamed;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MagnetUtils {
    /**
     * The match stops at the first character that is not a letter or digit, so "&dn=" ends it.
     * Both hex and base32 hashes match.
     */
    private static final Pattern BTIH = Pattern.compile("xt=urn:btih:([0-9a-zA-Z]+)");

    // The btih value of a magnet link in lower case, or "" when it has none.
    public static String getInfoHash(String magnet) {
        // magnet must not be null.
        Matcher m = BTIH.matcher(magnet);
        return m.find() ? m.group(1).toLowerCase(Locale.US) : "";
    }
}
