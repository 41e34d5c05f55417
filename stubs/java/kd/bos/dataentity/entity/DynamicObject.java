// Stand-in for the host platform: a schemaless data object. It keeps its entity name and a map of
// values; dotted paths walk references, and missing numbers and booleans read as zero and false.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.type = DynamicObjectType.of(entityName);
    }

    public Object get(String prop) {
        int dot = prop.indexOf('.');
        if (dot < 0) {
            return values.get(prop);
        }
        Object head = values.get(prop.substring(0, dot));
        return head instanceof DynamicObject ? ((DynamicObject) head).get(prop.substring(dot + 1)) : null;
    }

    public void set(String prop, Object value) {
        type.addProperty(prop);
        values.put(prop, value);
    }

    /** The names of the values this object holds, in the order they were set. */
    public Map<String, Object> getValues() {
        return values;
    }

    public String getString(String prop) {
        Object v = get(prop);
        return v == null ? null : String.valueOf(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
    }

    public long getLong(String prop) {
        Object v = get(prop);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(String.valueOf(v));
    }

    public int getInt(String prop) {
        return (int) getLong(prop);
    }

    public BigDecimal getBigDecimal(String prop) {
        Object v = get(prop);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(String.valueOf(v));
    }

    public boolean getBoolean(String prop) {
        Object v = get(prop);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(String.valueOf(v)) || "true".equalsIgnoreCase(String.valueOf(v)));
    }

    public Date getDate(String prop) {
        return (Date) get(prop);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public DynamicObject getDynamicObject(String prop) {
        return (DynamicObject) get(prop);
    }

    /** An entry collection; one that was never set is created empty and kept. */
    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        Object v = get(prop);
        if (v == null && prop.indexOf('.') < 0) {
            v = new DynamicObjectCollection();
            set(prop, v);
        }
        return (DynamicObjectCollection) v;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public boolean containsProperty(String prop) {
        return type.getProperty(prop) != null;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
