// Stand-in for the host platform: copies a DynamicObject, entry rows included, so that the copy
// can be changed without touching the source.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class OrmUtils {

    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKey) {
        return DataStore.copyOf(source);
    }
}
