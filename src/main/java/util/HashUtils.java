/*
 * Static helpers that fold hash codes together with the multiplier 31, with int overflow wrapping
 * silently. Each null argument contributes 0.
 */
package util;

public abstract class HashUtils {

    public static int combineHash(int hc, int h) {
        // For example, combineHash(1, 2) = (1 + 31) * 31 + 2 = 994, and combineHash(0, 0) = 961.
        return (hc + 31)*31 + h;
    }

    public static int combineSixHashes(int hc1, int hc2, int hc3, int hc4, int hc5, int hc6) {
        // This is the same fold applied step by step across six values; the first value gets the +
        // 31 offset just as in combineHash.
        return ((((((hc1 + 31)*31 + hc2)*31 + hc3)*31 + hc4)*31 + hc5)*31 + hc6);
    }

    public static int hashOfPair(Object o1, Object o2) {
        int h1 = 0, h2 = 0;
        if (o1 != null) {
            h1 = o1.hashCode();
        }
        if (o2 != null) {
            h2 = o2.hashCode();
        }
        // Two nulls give combineHash(0, 0) = 961, not 0.
        return combineHash(h1, h2);
    }

    public static int hashOfSix(Object o1, Object o2, Object o3, Object o4, Object o5, Object o6) {
        int h1 = 0, h2 = 0, h3 = 0, h4 = 0, h5 = 0, h6 = 0;
        if (o1 != null) {
            h1 = o1.hashCode();
        }
        if (o2 != null) {
            h2 = o2.hashCode();
        }
        if (o3 != null) {
            h3 = o3.hashCode();
        }
        if (o4 != null) {
            h4 = o4.hashCode();
        }
        if (o5 != null) {
            h5 = o5.hashCode();
        }
        if (o6 != null) {
            h6 = o6.hashCode();
        }
        return combineSixHashes(h1, h2, h3, h4, h5, h6);
    }
}
