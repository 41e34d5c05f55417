// Stand-in for the host platform: copies a DynamicObject, entry rows included, so that the copy
// can be changed without touching the source.
package kd.bos.dataentity.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class OrmUtils {

    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKey) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType().getName());
        for (Map.Entry<String, Object> e : source.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKey));
                }
                v = rows;
            }
            copy.set(e.getKey(), v);
        }
        if (clearPrimaryKey) {
            copy.getValues().remove("id");
        }
        return copy;
    }
}
