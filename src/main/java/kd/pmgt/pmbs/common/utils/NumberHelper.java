package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;

/**
 * Number conversions.
 */
public class NumberHelper {

    private NumberHelper() {
    }

    /**
     * Converts value to a BigDecimal: null and blank text give ZERO, a BigDecimal is returned as
     * it is, and any other number or text is parsed from its string form. Text that is not a
     * number throws NumberFormatException.
     */
    public static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(text);
    }
}
