/*
 * Array helper: concat joins two arrays into a new one, for example {"a"} and {"b","c"} give
 * {"a","b","c"}. A null argument fails with NullPointerException when its length is read.
 */
package no.talrimex.faktura.util;

public class StringUtils {

    /**
     * @return the elements of first followed by those of second; duplicates are kept.
     */
    public static String[] concat(String[] first, String[] second) {
        String[] result = new String[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
