/*
 * Tells whether the current request's org has the usenewcreditctl app parameter on, reading the
 * app parameters from cache for that org.
 */
package kd.scmc.ccm.common.helper;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 信控应用参数
 */
public class CcmAppParamHelper {

    /**
     * @return 当前组织是否启用新信控
     */
    public static boolean useNewCreditCtl() {
        AppParam appParam = new AppParam("0N6JIY2ETSPF", "15", RequestContext.get().getOrgId(), 0L);
        Map<String, Object> parameters = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        // A missing parameter map, a missing key or any value other than Boolean TRUE, such as the
        // string "true", counts as off.
        return parameters != null && Boolean.TRUE.equals(parameters.get("usenewcreditctl"));
    }
}
