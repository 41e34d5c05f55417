// Stand-in for the host platform: queries over the in-memory store. A query gives one row per
// object, or one per entry row when a selected field crosses an entry; "field alias" names a
// column, and references read as their pk.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static boolean exists(String entityName, QFilter[] filters) {
        return !DataStore.query(entityName, filters).isEmpty();
    }

    /**
     * The algoKey and orderBys arguments are ignored in this stub, so rows come in the order the
     * store keeps its objects, unlike the host's query, which sorts the result by orderBys.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject obj : DataStore.query(entityName, filters)) {
            String entryKey = null;
            for (String field : selectFields.split(",")) {
                String path = field.trim().split("\\s+")[0];
                String head = path.split("\\.")[0];
                if (path.contains(".") && obj.get(head) instanceof DynamicObjectCollection) {
                    entryKey = head;
                }
            }
            List<DynamicObject> entryRows = entryKey == null || obj.getDynamicObjectCollection(entryKey).isEmpty()
                    ? Collections.singletonList(null) : obj.getDynamicObjectCollection(entryKey);
            for (DynamicObject entryRow : entryRows) {
                Map<String, Object> columns = new LinkedHashMap<>();
                for (String field : selectFields.split(",")) {
                    String[] parts = field.trim().split("\\s+");
                    String path = parts[0];
                    Object value = null;
                    if (entryKey != null && path.startsWith(entryKey + ".")) {
                        if (entryRow != null) {
                            value = first(entryRow, path.substring(entryKey.length() + 1));
                        }
                    } else {
                        value = first(obj, path);
                    }
                    columns.put(parts[parts.length - 1], value);
                }
                rows.add(new Row(columns));
            }
        }
        return new DataSet(rows);
    }

    private static Object first(DynamicObject obj, String path) {
        List<Object> values = QFilter.values(obj, path);
        Object value = values.isEmpty() ? null : values.get(0);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
