/*
 * Static string helpers: joining a collection with a delimiter, random alphanumeric keys such as
 * those CallbackRegistry uses, random UUID strings such as AppEnv's, and dotted version
 * comparison.
 */
package app.update;

import java.util.Collection;
import java.util.UUID;

public class StringUtils {
    public static String join(Collection collection, String delimiter) {
        StringBuilder sb = new StringBuilder();

        int i = 0;
        for (Object o : collection) {
            if (i > 0) {
                sb.append(delimiter);
            }
            sb.append(o.toString());
            i++;
        }

        return sb.toString();
    }

    public static String randomAlphanumeric(int length) {
        final String codePoints = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        return StringUtils.randomString(length, codePoints);
    }

    /**
     * floor(Math.random() * mod) always lands in 0..mod-1 because Math.random is below 1; a length
     * of 0 or less gives an empty string.
     */
    public static String randomString(int length, String codePoints) {
        if (length <= 0) {
            return "";
        }
        int mod = codePoints.length();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; ++i) {
            int offset = (int) Math.floor(Math.random() * mod);
            sb.append(codePoints.charAt(offset));
        }
        return sb.toString();
    }

    public static String randomUuid() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    /**
     * Compares dot-separated numbers segment by segment, treating missing, empty or non-numeric
     * segments as 0; the result is positive when v2 is newer: 1.2 vs 1.10 gives 10 - 2 = 8, and
     * 1.0 vs 1 gives 0.
     */
    public static int compareVersions(String v1, String v2) {

        String[] seg1 = v1.split("\\.");
        String[] seg2 = v2.split("\\.");
        for (int i = 0; i < seg1.length || i < seg2.length; ++i) {
            int x1 = 0;
            try {
                x1 = i >= seg1.length || seg1[i].isEmpty() ? 0 : Integer.parseInt(seg1[i], 10);
            } catch (NumberFormatException ignored) {
            }
            int x2 = 0;
            try {
                x2 = i >= seg2.length || seg2[i].isEmpty() ? 0 : Integer.parseInt(seg2[i], 10);
            } catch (NumberFormatException ignored) {
            }
            int diff = x2 - x1;
            if (diff != 0) {
                return diff;
            }
        }

        return 0;
    }
}
