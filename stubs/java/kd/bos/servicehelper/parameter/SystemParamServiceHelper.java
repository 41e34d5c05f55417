// Stand-in for the host platform: application parameters, held in memory per app and org.
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

    private static final Map<String, Map<String, Object>> PARAMETERS = new ConcurrentHashMap<>();

    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        return PARAMETERS.get(appParam.getKey());
    }

    /** Sets the parameters (for a test or the example); null removes them. */
    public static void saveAppParameter(AppParam appParam, Map<String, Object> parameters) {
        if (parameters == null) {
            PARAMETERS.remove(appParam.getKey());
        } else {
            PARAMETERS.put(appParam.getKey(), parameters);
        }
    }
}
