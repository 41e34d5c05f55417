// Stand-in for the host platform: entity types by name, and BOTP table definitions, which are host
// data kept in the store as "botp_tabledefine" objects {id: table id, entitynumber}.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.DataStore;

public class EntityMetadataCache {

    public static DynamicObjectType getDataEntityType(String entityName) {
        return DynamicObjectType.of(entityName);
    }

    public static TableDefine loadTableDefine(long tableId) {
        DynamicObject define = DataStore.find("botp_tabledefine", tableId);
        return new TableDefine(define == null ? null : define.getString("entitynumber"));
    }
}
