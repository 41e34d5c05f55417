// Stand-in for the host platform: an entity type, known by its name. A property exists once any
// object of the entity has had it set.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DynamicObjectType {

    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    private final String name;
    private final Set<String> properties = ConcurrentHashMap.newKeySet();

    private DynamicObjectType(String name) {
        this.name = name;
    }

    public static DynamicObjectType of(String name) {
        return TYPES.computeIfAbsent(name, DynamicObjectType::new);
    }

    public String getName() {
        return name;
    }

    /** The property's name, or null when no object of this entity ever had it. */
    public String getProperty(String prop) {
        return properties.contains(prop) ? prop : null;
    }

    public void addProperty(String prop) {
        properties.add(prop);
    }
}
