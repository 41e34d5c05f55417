/*
 * Sends journal deletion to the new or old implementation, depending on the credit-control switch
 * read through CcmAppParamHelper.
 */
package kd.scmc.ccm.mservice;

import java.util.List;
import java.util.Map;

import kd.scmc.ccm.common.helper.CcmAppParamHelper;
import kd.scmc.ccm.mservice.apiservice.DeleteJournalDetailService;
import kd.scmc.ccm.mservice.apiservice.DeleteJournalsService;

/**
 * 可信控服务脚手架，根据新信控开关，调用新旧可信控相关的服务
 */
public class CreditServiceScaffold {
    public static Map<String, Object> deleteJournals(List<Map<String,Object>> params) {
        // The switch is read on every call, so changing it takes effect on the next deletion.
        if (CcmAppParamHelper.useNewCreditCtl()) {
            return DeleteJournalDetailService.getInstance().deleteJournals(params);
        }
        return DeleteJournalsService.getInstance().deleteJournals(params);
    }
}
