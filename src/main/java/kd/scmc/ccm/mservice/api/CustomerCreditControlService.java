package kd.scmc.ccm.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 客户信用控制服务
 */
public interface CustomerCreditControlService {

    /**
     * 校验客户信用控制方案是否配置
     * @param params [{"customerid","settleorgid","currencyid"}]
     * @return 异常信息 key:"errormsg","faileddata"
     */
    Map<String, Object> checkConfigByCustomer(List<Map<String, Long>> params);

    /**
     * 客户信用返还
     * @param params [{"entity","customerid","settleorgid","currencyid","billid","billno","amount","op"}]
     * @return successdata, faileddata, errormsg
     */
    Map<String, Object> increaseByCustomer(List<Map<String, Object>> params);

    /**
     * 删除单据的信用流水并还原信用档案
     * @param params [{"entity","billid"}]
     * @return successdata, faileddata, errormsg
     */
    Map<String, Object> deleteJournals(List<Map<String, Object>> params);
}
