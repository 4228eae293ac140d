package app.core;

import app.state.ApiConfig;

public class AppUtils {
    /**
     * The instance ApiConfig.init stores and ApiConfig.getInstance returns.
     */
    public static ApiConfig apiConfig;

    /**
     * Keeps a device string fit for the user agent: printable ASCII without the agent's own
     * separators.
     */
    public static String sanitize(String value) {
        return value == null ? "" : value.replaceAll("[^\\x20-\\x7E]|[;()]", "").trim();
    }

    public static boolean safeEquals(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
