package unnamed;

public class ValueUtils {
    // The value, or the default when the value is null or empty.
    public static String orDefault(String value, Object defaultValue) {
        // A null default gives the text "null", not null.
        return value == null || value.isEmpty() ? String.valueOf(defaultValue) : value;
    }
}
