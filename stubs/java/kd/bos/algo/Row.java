// Stand-in for the host platform: one row of a DataSet; column names match case-insensitively.
package kd.bos.algo;

import java.util.Map;
import java.util.TreeMap;

public class Row {

    private final Map<String, Object> columns = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Row(Map<String, Object> values) {
        columns.putAll(values);
    }

    public Object get(String column) {
        return columns.get(column);
    }

    public String getString(String column) {
        Object v = columns.get(column);
        return v == null ? null : String.valueOf(v);
    }

    public Boolean getBoolean(String column) {
        Object v = columns.get(column);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        return "1".equals(String.valueOf(v)) || "true".equalsIgnoreCase(String.valueOf(v));
    }

    public Long getLong(String column) {
        Object v = columns.get(column);
        if (v == null || v instanceof Number) {
            return v == null ? null : ((Number) v).longValue();
        }
        return Long.parseLong(String.valueOf(v));
    }
}
