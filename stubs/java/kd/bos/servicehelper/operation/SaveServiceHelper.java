// Stand-in for the host platform: saves into the in-memory store (new ids for objects and entry
// rows that have none).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] objects) {
        DataStore.save(objects);
        return objects;
    }

    public static DynamicObject[] update(DynamicObject[] objects) {
        DataStore.save(objects);
        return objects;
    }
}
