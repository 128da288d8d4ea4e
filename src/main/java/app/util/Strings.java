package app.util;

public abstract class Strings {
    /**
     * The prefix, then the value: concat(7, "n: ") gives "n: 7".
     */
    public static String concat(Object value, String prefix) {
        return prefix + value;
    }
}
