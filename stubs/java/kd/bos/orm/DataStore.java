// Stand-in for the host platform: the in-memory data store behind the service helpers. Objects are
// kept by entity name and pk; saving gives a new long id to every object and entry row that has
// none and keeps a copy; loading gives copies whose references read as the referenced object as it
// is now in the store.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class DataStore {

    private static final int MAX_DEPTH = 6;
    private static final Map<String, Map<String, DynamicObject>> ENTITIES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);

    /** The id sequence shared by the store and the database ids. */
    public static long nextId() {
        return IDS.incrementAndGet();
    }

    public static synchronized void save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            if (obj == null) {
                continue;
            }
            assignIds(obj);
            String entity = obj.getDataEntityType().getName();
            ENTITIES.computeIfAbsent(entity, k -> new LinkedHashMap<>())
                    .put(QFilter.normalize(obj.getPkValue()), copy(obj, 0, false));
        }
    }

    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : ENTITIES.getOrDefault(entity, new LinkedHashMap<>()).values()) {
            if (matches(obj, filters)) {
                result.add(copy(obj, 0, true));
            }
        }
        return result;
    }

    /** A copy of the stored object with that pk, or null. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        DynamicObject obj = ENTITIES.getOrDefault(entity, new LinkedHashMap<>()).get(QFilter.normalize(pk));
        return obj == null ? null : copy(obj, 0, true);
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        Map<String, DynamicObject> objects = ENTITIES.getOrDefault(entity, new LinkedHashMap<>());
        int before = objects.size();
        objects.values().removeIf(obj -> matches(obj, filters));
        return before - objects.size();
    }

    /** The referenced object as it is now in the store, or as kept where its entity holds none. */
    public static synchronized DynamicObject resolve(DynamicObject ref) {
        DynamicObject stored = ENTITIES.getOrDefault(ref.getDataEntityType().getName(), new LinkedHashMap<>())
                .get(QFilter.normalize(ref.getPkValue()));
        return stored == null ? ref : stored;
    }

    /** A copy of an object, entry rows and referenced objects included, as it is kept. */
    public static DynamicObject copyOf(DynamicObject source) {
        return copy(source, 0, false);
    }

    /** Empties the store (for a test or the example to start anew). */
    public static synchronized void clear() {
        ENTITIES.clear();
    }

    private static boolean matches(DynamicObject obj, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void assignIds(DynamicObject obj) {
        if (obj.getPkValue() == null) {
            obj.set("id", nextId());
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    private static DynamicObject copy(DynamicObject source, int depth, boolean resolveRefs) {
        DynamicObject target = new DynamicObject(source.getDataEntityType().getName());
        for (Map.Entry<String, Object> e : source.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, depth, resolveRefs));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = resolveRefs ? resolve((DynamicObject) v) : (DynamicObject) v;
                v = depth < MAX_DEPTH ? copy(ref, depth + 1, resolveRefs) : ref;
            }
            target.set(e.getKey(), v);
        }
        return target;
    }
}
