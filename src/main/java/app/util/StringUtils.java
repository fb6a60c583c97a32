package app.util;

public final class StringUtils {
    // The text after the last delimiter, or missing when the delimiter is not there.
    public static String substringAfterLast(String s, char delimiter, String missing) {
        int index = s.lastIndexOf(delimiter);
        return index == -1 ? missing : s.substring(index + 1);
    }
}
