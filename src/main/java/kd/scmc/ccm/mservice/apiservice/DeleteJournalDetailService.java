/*
 * Deletes credit journal detail records for given bills, reverses their amounts on the linked
 * credit archives, and records the outcome in ccm_log. deleteJournals handles the input one
 * partition at a time. For each partition it gathers entity keys and bill ids and loads matching
 * journals. It then locks every scheme/dimension pair and reloads the journals under that lock.
 * Finally it recomputes archive balances and, in a new transaction, deletes the journals and saves
 * the archives. Progress accumulates in the successdata and faileddata sets and in a list of error
 * texts. A finally block hands these to writeLogs, which writes one log per entity for successes
 * and one per entity for failures.
 */
package kd.scmc.ccm.mservice.apiservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ccm.business.helper.LockHelper;
import kd.scmc.ccm.common.util.PartitionUtils;

/**
 * 删除流水明细服务
 */
public class DeleteJournalDetailService {

    public static final Log logger = LogFactory.getLog(DeleteJournalDetailService.class);

    private DeleteJournalDetailService() {

    }
    /**
     * Each call builds a new instance. The class has no instance fields, so instances share no
     * state.
     */
    public static DeleteJournalDetailService getInstance() {
        return new DeleteJournalDetailService() ;
    }

    public Map<String, Object> deleteJournals(List<Map<String, Object>> params) {
        // 结果初始化
        Map<String, Object> result = new HashMap<>();
        // With null input the result has no keys at all and no log is written, because the
        // try/finally below is never reached.
        if (params == null) {
            return result;
        }

        // 成功集合
        Set<Map<String, Object>> successData = new HashSet<>(8);
        // 失败集合
        Set<Map<String, Object>> failedData = new HashSet<>(8);

        // The sets are placed in the result before any work, so the finally block logs whatever
        // was gathered even if processing stops partway.
        result.put("successdata", successData);
        result.put("faileddata", failedData);
        List<String> errMsgs = new ArrayList<>();

        // Partitions are built by PartitionUtils with size 100. Each partition is loaded, locked
        // and committed on its own, so a rollback in one does not undo another that has already
        // committed.
        List<List<Map<String, Object>>> partParams = PartitionUtils.partition(params, 100);

        try {
            for (List<Map<String, Object>> part : partParams) {

                Set<String> allEntitys = new HashSet<>(8);
                Set<Long> allBillIds = new HashSet<>(8);
                // 获取所有相关数据的ID集合
                for (Map<String, Object> param : part) {
                    // billid must be a Long and entity a String. A value of another type throws
                    // here, outside the per-partition try, which ends the whole loop through the
                    // outer catch.
                    Long billId = (Long) param.get("billid");
                    if (billId != null) {
                        allBillIds.add(billId);
                    }

                    String entity = (String) param.get("entity");
                    if (entity != null) {
                        allEntitys.add(entity);
                    }
                }

                // A partition with no entity or no bill id is skipped; later partitions are still
                // processed.
                if (allEntitys.size() == 0 || allBillIds.size() == 0) {
                    // 单据体标识或单据ID为空时跳过
                    continue;
                }

                // The two IN filters apply independently. Any journal whose entity is in the set
                // and whose bill id is in the set matches, even if that exact pair came from no
                // single param.
                QFilter q1 = new QFilter("createentitykey", "in", allEntitys);
                QFilter q2 = new QFilter("createbillid", "in", allBillIds);
                DynamicObject[] journals = BusinessDataServiceHelper.load("ccm_journaldetail", "scheme,archiveid,amount,billno,billid,entityid,dimensionvalue,direction", new QFilter[]{q1, q2});

                // A null array is counted as zero journals.
                int journalCount = journals == null ? 0 : journals.length;
                logger.info("加锁前流水条数：{}", journalCount);
                if (journalCount == 0) {
                    logger.info("未找到流水记录，跳过处理");
                    continue;
                }

                List<Long> allArchiveIds = new ArrayList<>(8);
                Set<String> lockKeys = new HashSet<>(8);

                // This first pass only collects lock keys. Balances are computed from the reload
                // taken after locking.
                for (DynamicObject journal : journals) {
                    allArchiveIds.add(journal.getLong("archiveid"));
                    logger.info("加锁前校验信控方案 流水ID ：{} ，档案id : {}", journal.getPkValue(), journal.getLong("archiveid"));

                    DynamicObject scheme = journal.getDynamicObject("scheme");
                    // A journal without a scheme adds an error text and no lock key, but its
                    // archive id has already been added above.
                    if (scheme == null) {
                        //流水'%1$s'对应的信控方案为空，请检查。
                        String errorMsg = ResManager.loadKDString("流水“%1$s”对应的信控方案为空，请检查。", "CustomerCreditControlServiceImpl_6", "scmc-ccm-mservice", new Object[]{journal.getPkValue()});
                        errMsgs.add(errorMsg);
                        continue;
                    }
                    // The key has the form "schemeId:dimensionvalue", for example "1001:A". The
                    // Set makes each pair be locked once, however many journals share it.
                    String lockKey = scheme.getPkValue() + ":" + journal.get("dimensionvalue");
                    lockKeys.add(lockKey);
                }

                if (allArchiveIds.size() > 0) {
                    List<DLock> dLocks = LockHelper.createDLocks(lockKeys, true);
                    try {
                        // Locking is inside the try, so the finally releases the locks on every
                        // path, including the continue below. The wait is at most 180000 ms.
                        LockHelper.tryDLocks(dLocks, 180000L);//3mins
                        // Journals may have changed between the first load and taking the locks.
                        // The id list is therefore rebuilt from a fresh load under the lock.
                        allArchiveIds.clear();

                        journals = BusinessDataServiceHelper.load("ccm_journaldetail", "scheme,archiveid,amount,billno,billid,entityid,dimensionvalue,direction", new QFilter[]{q1, q2});
                        int newJournalCount = journals == null ? 0 : journals.length;
                        if (newJournalCount == 0) {
                            logger.info("加锁后重新查询，未找到流水记录，跳过处理");
                            continue;
                        }
                        logger.info("加锁后流水条数：{}", newJournalCount);

                        for (DynamicObject journal : journals) {
                            allArchiveIds.add(journal.getLong("archiveid"));
                            logger.info("加锁后校验信控方案 流水ID ：{} ，档案id : {}", journal.getPkValue(), journal.getLong("archiveid"));
                        }

                        // Repeated archive ids in the list do no harm in an IN filter.
                        DynamicObject[] archiveArr = BusinessDataServiceHelper.load("ccm_archive", "scheme,increasesum,balance,quota,reducesum", new QFilter[]{new QFilter("id", "in", allArchiveIds)});
                        if (archiveArr != null && archiveArr.length > 0) {
                            Map<Long, DynamicObject> archiveMap = new HashMap<>(archiveArr.length);
                            for (DynamicObject archive : archiveArr) {
                                archiveMap.put((Long) archive.getPkValue(), archive);
                            }
                            Set<DynamicObject> updateArchives = new HashSet<>(8);
                            // 根据流水类型和金额，计算档案余额
                            for (DynamicObject journal : journals) {
                                Long archiveid = journal.getLong("archiveid");
                                String direction = journal.getString("direction");
                                DynamicObject archive = archiveMap.get(archiveid);
                                // A journal whose archive was not loaded leaves every balance
                                // unchanged.
                                if (archive != null) {
                                    BigDecimal amount = journal.getBigDecimal("amount");
                                    BigDecimal increasesum = archive.getBigDecimal("increasesum");
                                    BigDecimal reducesum = archive.getBigDecimal("reducesum");
                                    BigDecimal quota = archive.getBigDecimal("quota");

                                    // Deleting a journal undoes its effect: its amount is taken
                                    // off the matching running sum. Any other direction value
                                    // changes neither sum, but the balance is still recomputed
                                    // below.
                                    if ("REDUCE".equals(direction)) {
                                        reducesum = reducesum.subtract(amount);
                                        archive.set("reducesum", reducesum);
                                    }
                                    if ("INCREASE".equals(direction)) {
                                        increasesum = increasesum.subtract(amount);
                                        archive.set("increasesum", increasesum);
                                    }

                                    // balance = quota + increasesum - reducesum, using the sums
                                    // after this journal's reversal.
                                    BigDecimal balance = quota.add(increasesum).subtract(reducesum);
                                    archive.set("balance", balance);
                                    logger.info("本次更新档案数据: direction:{}, amount:{}, quota: {}, increasesum: {}, reducesum: {}, balance: {}", direction, amount, quota, increasesum, reducesum, balance);
                                    updateArchives.add(archive);
                                }
                            }

                            // requiresNew gives each partition its own transaction. It commits
                            // when the handle closes unless markRollback was called.
                            try (TXHandle tx = TX.requiresNew("deleteJournalDetail")) {

                                try {
                                    // 删除流水并更新档案
                                    DeleteServiceHelper.delete("ccm_journaldetail", new QFilter[]{q1, q2});
                                    SaveServiceHelper.save(updateArchives.toArray(new DynamicObject[0]));

                                    // 记录成功的流水
                                    for (DynamicObject journal : journals) {
                                        Map<String, Object> m = new HashMap<>(8);
                                        m.put("entity", journal.get("entityid"));
                                        m.put("billno", journal.get("billno"));
                                        m.put("billid", journal.get("billid"));
                                        m.put("journalid", journal.getPkValue());
                                        m.put("archiveid", journal.get("archiveid"));
                                        m.put("amount", journal.get("amount"));
                                        successData.add(m);
                                    }
                                } catch (Throwable e) {
                                    // Rollback undoes both the delete and the archive save. The
                                    // whole input partition is then reported as failed.
                                    tx.markRollback();
                                    logger.error(e);
                                    String errorMsg = ResManager.loadKDString("删除流水失败，失败原因：“%1$s”。", "CustomerCreditControlServiceImpl_7", "scmc-ccm-mservice", new Object[]{e.getMessage()});
                                    errMsgs.add(errorMsg);
                                    failedData.addAll(part);
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // A lock that is not taken or a load that fails fails this partition only.
                        logger.error(e);
                        String errorMsg = ResManager.loadKDString("删除流水失败，失败原因：“%1$s”。", "CustomerCreditControlServiceImpl_7", "scmc-ccm-mservice", new Object[]{e.getMessage()});
                        errMsgs.add(errorMsg);
                        failedData.addAll(part);
                    } finally {
                        LockHelper.unDLocks(dLocks);
                    }
                }
            }
        } catch (Throwable e) {
            // Reached only for errors outside the per-partition try, such as a bad cast. Later
            // partitions are not processed, and the current partition is not added to faileddata.
            logger.error(e);
            String errorMsg = ResManager.loadKDString("删除流水失败，失败原因：“%1$s”。", "CustomerCreditControlServiceImpl_7", "scmc-ccm-mservice", new Object[]{e.getMessage()});
            errMsgs.add(errorMsg);
        } finally {
            // 记录本次操作的所有流水，成功的流水和失败的流水都需要记录
            result.put("errormsg", String.join(";", errMsgs));
            // 记录调用日志
            writeLogs(result, "API_deleteJournals");
        }
        // The caller receives all error texts joined with ";", or "" if there were none.
        result.put("errormsg", String.join(";", errMsgs));
        return result;
    }

    /**
     * 记录流水删除日志，失败的数据和成功的数据分别记录
     */
    private void writeLogs(Map<String, Object> result, String source) {
        if (result == null || result.size() == 0) {
            return;
        }

        // 获取失败数据
        Set<Map<String, Object>> faileddata = (Set<Map<String, Object>>) result.get("faileddata");
        String errormsg = (String) result.get("errormsg");
        writeLogs(faileddata, source, false, errormsg);

        Set<Map<String, Object>> successdata = (Set<Map<String, Object>>) result.get("successdata");
        writeLogs(successdata, source, true, null);
    }

    /**
     * @param data      执行结果
     * @param source    调用来源
     * @param isSuccess 是否成功，如果是失败的，记录错误信息
     * @param errormsg  错误信息
     */
    private void writeLogs(Set<Map<String, Object>> data, String source, boolean isSuccess, String errormsg) {
        if (data == null || data.size() == 0) {
            return;
        }
        try {
            // 生成日志
            Map<String, List<Map<String, Object>>> entityTypeData = new HashMap<>(8);
            for (Map<String, Object> map : data) {
                List<Map<String, Object>> entityMap = entityTypeData.computeIfAbsent((String) map.get("entity"), k -> new ArrayList<>(8));
                entityMap.add(map);
            }

            List<DynamicObject> logs = new ArrayList<>(8);
            if (entityTypeData.size() > 0) {
                // 按单据分组生成多条日志
                Date now = new Date();
                // All logs from one call share the same timestamp, user and trace id from the
                // current request context.
                Long userId = RequestContext.get().getCurrUserId();
                String traceId = RequestContext.get().getTraceId();
                DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
                for (Map.Entry<String, List<Map<String, Object>>> entry : entityTypeData.entrySet()) {
                    DynamicObject log = BusinessDataServiceHelper.newDynamicObject("ccm_log");
                    log.set("datetime", now);
                    log.set("user", user);
                    log.set("source", source);
                    log.set("level", "INFO");
                    log.set("traceid", traceId);
                    log.set("billtype", entry.getKey());//单据体标识

                    List<String> billnos = new ArrayList<>(entry.getValue().size());
                    for (Map<String, Object> value : entry.getValue()) {
                        // billno falls back to billid. For example, {billid: 42} gives "42", and a
                        // map with neither value gives "null".
                        String billno = value.get("billno") != null ? String.valueOf(value.get("billno")) : String.valueOf(value.get("billid"));
                        billnos.add(billno);
                    }
                    String billnoStr = String.join(",", billnos);
                    // The billnos field holds at most 255 characters. The full joined text is kept
                    // in billnos_tag.
                    if (billnoStr.length() > 255) {
                        log.set("billnos", billnoStr.substring(0, 255));
                    } else {
                        log.set("billnos", billnoStr);
                    }
                    log.set("billnos_tag", billnoStr);

                    if (isSuccess) {
                        log.set("result", ResManager.loadKDString("执行成功", "CustomerCreditControlServiceImpl_10", "scmc-ccm-mservice", new Object[0]));// 执行成功
                    } else {
                        log.set("result", ResManager.loadKDString("执行失败", "CustomerCreditControlServiceImpl_11", "scmc-ccm-mservice", new Object[0]));// 执行失败
                    }
                    // detail is the JSON of the group, then a blank line, then "allErrorMsg:" and
                    // the error text. For success logs this reads "allErrorMsg:null".
                    String detail = SerializationUtils.toJsonString(entry.getValue()) + "\n\n" + "allErrorMsg:" + errormsg;
                    if (detail.length() > 255) {
                        log.set("detail", detail.substring(0, 255));
                    } else {
                        log.set("detail", detail);
                    }
                    log.set("detail_tag", detail);
                    logs.add(log);
                }
                // All logs for this call are saved in one save.
                SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
            }
        } catch (Throwable e) {
            logger.error("记录返回流水更新日志失败，原因：" + e.getMessage());
            logger.error(e);
        }
    }
}
