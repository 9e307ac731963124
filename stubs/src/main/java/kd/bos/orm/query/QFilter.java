/*
 * Stand-in for the host platform's query filter: property path, compare operator and value, joined
 * with and/or. The stand-in ORM evaluates it on loaded objects; a dotted path is followed through
 * references, entry rows and multi-basedata rows, and matches when any reached value matches. A
 * basedata field itself stands for the stored id.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.property.BasedataProp;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * 在对象上求值：先求本条件，再按添加顺序结合 and/or 条件
     */
    public boolean test(DynamicObject obj) {
        boolean result = testSelf(obj);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(obj);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject obj) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject obj) {
        List<Object> actuals = new ArrayList<>();
        collect(obj, property, actuals);
        boolean negative = cp.startsWith("not") || "!=".equals(cp) || "<>".equals(cp) || "is not null".equals(cp);
        if (negative) {
            for (Object actual : actuals) {
                if (!compare(actual)) {
                    return false;
                }
            }
            return true;
        }
        for (Object actual : actuals) {
            if (compare(actual)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 沿路径取值，经过集合时对每行取值
     */
    public static void collect(Object current, String path, List<Object> out) {
        if (current instanceof Collection) {
            Collection<?> rows = (Collection<?>) current;
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (Object row : rows) {
                collect(row, path, out);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject obj = (DynamicObject) current;
        if (obj.getDataEntityType().getProperty(path) instanceof BasedataProp) {
            out.add(obj.get(path + "_id"));
            return;
        }
        if (obj.containsProperty(path)) {
            out.add(plain(obj.get(path)));
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            out.add(plain(obj.get(path)));
            return;
        }
        collect(obj.get(path.substring(0, dot)), path.substring(dot + 1), out);
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value;
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
                return equal(actual, value);
            case "!=":
            case "<>":
                return !equal(actual, value);
            case "in":
                return values().stream().anyMatch(v -> equal(actual, v));
            case "not in":
                return values().stream().noneMatch(v -> equal(actual, v));
            case "like":
                return actual != null && like(actual.toString());
            case "not like":
                return actual == null || !like(actual.toString());
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            case ">":
                return order(actual) > 0;
            case ">=":
                return order(actual) >= 0;
            case "<":
                return order(actual) < 0 && actual != null;
            case "<=":
                return order(actual) <= 0 && actual != null;
            default:
                throw new IllegalArgumentException("unsupported compare type " + cp);
        }
    }

    private List<Object> values() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private boolean like(String actual) {
        StringBuilder regex = new StringBuilder();
        for (char c : String.valueOf(value).toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(actual).matches();
    }

    private int order(Object actual) {
        if (actual == null) {
            return -1;
        }
        return compareValues(actual, value);
    }

    /**
     * 比较两个值：数字按数值，布尔与 '1'/'0' 互认，其余按文本
     */
    public static boolean equal(Object left, Object right) {
        if (left == null || right == null) {
            Object other = left == null ? right : left;
            return other == null || "".equals(other) || other instanceof Number && ((Number) other).longValue() == 0L;
        }
        return compareValues(left, right) == 0;
    }

    public static int compareValues(Object left, Object right) {
        if (left instanceof Boolean || right instanceof Boolean) {
            return Boolean.compare(bool(left), bool(right));
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        BigDecimal leftNumber = number(left);
        BigDecimal rightNumber = number(right);
        if ((left instanceof Number || right instanceof Number) && leftNumber != null && rightNumber != null) {
            return leftNumber.compareTo(rightNumber);
        }
        return left.toString().compareTo(right.toString());
    }

    private static boolean bool(Object value) {
        return value instanceof Boolean ? (Boolean) value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
    }

    private static BigDecimal number(Object value) {
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " nested");
    }
}
