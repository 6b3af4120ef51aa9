package app.update;

public class RandomUtils {
    /**
     * Lower-case letters and digits only, so tmp names match the cleaners' ^[a-z0-9]+\.tmp$.
     */
    public static String randomString(int length) {
        // 36 symbols: a length of 8 gives 36^8 possible names.
        return StringUtils.randomString(length, "abcdefghijklmnopqrstuvwxyz0123456789");
    }
}
