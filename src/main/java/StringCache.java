/**
 * Texts taken from the string table for painting. Widgets read their texts from Strings when they
 * are made and keep no formatted copies, so after a change of language there is nothing to drop.
 */
public class StringCache {

    /**
     * All members are static, so no instances are made.
     */
    private StringCache() {
    }

    /**
     * Drops texts kept from the previous string table; none are kept between paints.
     */
    public static void clear() {
    }
}
