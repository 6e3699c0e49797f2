/* Stand-in for the host platform: a filter condition (=, !=, <>, >, >=, <, <=, like, in, not in, is null, is not null), tested in Java against whole entity objects (paths may pass references and entries). */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Values;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** 该对象是否满足条件 */
    public boolean test(DynamicObject obj) {
        List<Object> fieldValues = new ArrayList<>();
        collect(obj, property, fieldValues);
        boolean matched = false;
        for (Object fieldValue : fieldValues) {
            matched |= matches(fieldValue);
        }
        for (QFilter filter : ands) {
            matched &= filter.test(obj);
        }
        return matched;
    }

    private static void collect(DynamicObject obj, String path, List<Object> out) {
        int dot = path.indexOf('.');
        if (dot < 0 || obj.getDynamicObjectType().getProperty(path) != null) {
            out.add(obj.get(path));
            return;
        }
        Object head = obj.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) head) {
                collect(row, rest, out);
            }
        } else if (head instanceof DynamicObject) {
            collect((DynamicObject) head, rest, out);
        } else {
            out.add(null);
        }
    }

    private boolean matches(Object fieldValue) {
        switch (cp) {
            case "=":
                return Values.equal(fieldValue, value);
            case "!=":
            case "<>":
                return fieldValue != null && !Values.equal(fieldValue, value);
            case "in":
                return values().stream().anyMatch(v -> Values.equal(fieldValue, v));
            case "not in":
                return fieldValue != null && values().stream().noneMatch(v -> Values.equal(fieldValue, v));
            case "like":
                return fieldValue != null && like(fieldValue);
            case "is null":
                return fieldValue == null || "".equals(fieldValue);
            case "is not null":
                return fieldValue != null && !"".equals(fieldValue);
            default:
                if (fieldValue == null || value == null) {
                    return false;
                }
                int c = Values.compare(fieldValue, value);
                return ">".equals(cp) ? c > 0 : ">=".equals(cp) ? c >= 0 : "<".equals(cp) ? c < 0 : c <= 0;
        }
    }

    private List<Object> values() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        } else if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        List<Object> single = new ArrayList<>();
        single.add(value);
        return single;
    }

    private boolean like(Object fieldValue) {
        StringBuilder regex = new StringBuilder();
        for (char c : String.valueOf(value).toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        Object text = fieldValue instanceof DynamicObject ? ((DynamicObject) fieldValue).getPkValue() : fieldValue;
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(String.valueOf(text)).matches();
    }
}
