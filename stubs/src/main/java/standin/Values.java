/* Stand-in for the host platform's value rules: how filters and sorting compare field values. */
package standin;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Compares field values by first turning references into their primary keys and booleans and dates
 * into numbers, then comparing as numbers when either side is numeric and the other converts,
 * otherwise as text; equal counts two nulls as equal and a null against a non-null as unequal.
 */
public final class Values {

    private Values() {
    }

    /** 引用对象取主键，布尔和日期取数值 */
    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        } else if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        } else if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        } else if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return value;
    }

    /** 比较两个非空值：一方为数值时按数值（文本日期按日期）比较，否则按文本比较 */
    public static int compare(Object left, Object right) {
        Object a = normalize(left);
        Object b = normalize(right);
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            BigDecimal x = toNumber(a, right instanceof Date);
            BigDecimal y = toNumber(b, left instanceof Date);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static BigDecimal toNumber(Object value, boolean asDate) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            if (asDate) {
                return BigDecimal.valueOf(((Date) new DynamicProperty("date", Date.class, null).convert(value)).getTime());
            }
            return new BigDecimal(String.valueOf(value).trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static boolean equal(Object left, Object right) {
        if (left == null || right == null) {
            return left == right;
        }
        return compare(left, right) == 0;
    }
}
