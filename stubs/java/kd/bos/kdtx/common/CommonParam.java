// Stand-in for the host platform: the parameter of a distributed-transaction service, a map whose
// text form is its JSON; its values are also a property, so a serializer writes them.
package kd.bos.kdtx.common;

import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

public class CommonParam {

    private final Map<String, Object> values = new TreeMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(values);
    }
}
