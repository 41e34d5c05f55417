package kd.scmc.ccm.mservice.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 信用控制服务：信控校验、信控更新及其提交与回滚
 */
public interface ICreditControlService {

    /**
     * 信控校验
     * @param bills 业务单据数据
     * @param operateKey 业务操作标识
     * @return {message:提示信息, success:校验结果}
     */
    List<Map<String, Object>> check(DynamicObject[] bills, String operateKey);

    /**
     * 信控校验，支持部分行操作
     */
    List<Map<String, Object>> checkSupLineOp(DynamicObject[] bills, List<Long> operateEntryIds, String operateEntryKey,
                                             String operateKey, Map<String, Object> other);

    /**
     * 信控更新，支持部分行操作
     * @return {checkResults:[{message:提示信息, success:校验结果}]}
     */
    Map<String, List> updateSupLineOp(DynamicObject[] bills, List<Long> operateEntryIds, String operateEntryKey,
                                      String operateKey, Map<String, Object> other);

    /**
     * 提交信控更新并释放锁
     * @param key 锁标识或缓存标识
     */
    void execUpdateAndReleaseLocks(String key, Map<String, Object> other);

    /**
     * 按出库单分录更新其上游单据的关闭/反关闭信用
     */
    Map<String, Object> updateOutBillSrcCloseBillCredit(Long[] billIds, Long[] entryIds, String operateKey,
                                                        Map<String, Object> other);

    /**
     * 回滚本次信控更新
     */
    void rollbackCreditJournal(List<Long> rollBackIds, String opKey, String traceId);
}
