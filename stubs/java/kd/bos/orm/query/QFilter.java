// Stand-in for the host platform: a query condition with the operators "=" and "in". A path may
// cross references and entry collections (any row matches); "or" joins onto this filter. Values
// compare after one normalisation (see normalize).
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public QFilter or(QFilter filter) {
        ors.add(filter);
        return this;
    }

    /** Whether the object meets this filter or any filter joined by "or". */
    public boolean test(DynamicObject obj) {
        Set<String> wanted = new HashSet<>();
        if ("in".equalsIgnoreCase(cp)) {
            for (Object v : (Collection<?>) value) {
                wanted.add(normalize(v));
            }
        } else if ("=".equals(cp)) {
            wanted.add(normalize(value));
        } else {
            throw new IllegalArgumentException("unsupported operator: " + cp);
        }
        for (Object v : values(obj, property)) {
            if (wanted.contains(normalize(v))) {
                return true;
            }
        }
        for (QFilter or : ors) {
            if (or.test(obj)) {
                return true;
            }
        }
        return false;
    }

    /** The values a path reaches from an object, through references and every entry row. */
    public static List<Object> values(DynamicObject obj, String path) {
        List<Object> current = Collections.singletonList(obj);
        for (String segment : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                if (o instanceof DynamicObject) {
                    Object v = DataStore.resolve((DynamicObject) o).getValues().get(segment);
                    if (v instanceof DynamicObjectCollection) {
                        next.addAll((DynamicObjectCollection) v);
                    } else {
                        next.add(v);
                    }
                }
            }
            current = next;
        }
        return current;
    }

    /** A DynamicObject counts as its pk, a Boolean as "1"/"0", a BigDecimal by value. */
    public static String normalize(Object v) {
        if (v instanceof DynamicObject) {
            return normalize(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(v);
    }
}
