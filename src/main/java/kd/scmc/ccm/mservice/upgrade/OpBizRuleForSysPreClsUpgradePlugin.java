/*
 * Adds missing UpdateCredit operation-rule entries for the preset sales order and delivery notice
 * bill strategies. buildSysPreBsData reads the preset strategies with status 'C' from the scm
 * database. It maps each bill entity to the operations listed in its reduce, increase, close and
 * unclose columns. buildUpdateOpParam compares that map with the UpdateCredit rule sets in the
 * metadata database. It prepares insert parameters for rule sets that are absent and for
 * operations an existing set lacks. upgrade then batch-inserts rule sets before entries, all
 * inside the transaction opened by the upgrade hook.
 */
package kd.scmc.ccm.mservice.upgrade;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * @description: 为系统预置的销售单、发货通知单单据策略补充UpdateCredit操作业务规则中缺少的操作
 */
public class OpBizRuleForSysPreClsUpgradePlugin implements IUpgradeService {

    /**
     * Strategies are read through the scm route; rule sets are read from and written to the
     * sys.meta route.
     */
    private static DBRoute scmDBRoute = new DBRoute("scm");
    private static DBRoute metaDBRoute = new DBRoute("sys.meta");
    private final static Log logger = LogFactory.getLog(OpBizRuleForSysPreClsUpgradePlugin.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        String log = "";
        String errorInfo = null;
        // Both batch inserts share this transaction. Any exception rolls back both, is logged and
        // makes the returned result a failure carrying the message.
        try (TXHandle txHandle = TX.required()) {
            try (AlgoContext algoContext = Algo.newContext()) {
                try {
                    upgrade();
                } catch (Exception e) {
                    txHandle.markRollback();
                    logger.error(e);
                    errorInfo = "database execution failed,errorInfo" + e.getMessage();
                    log = errorInfo;
                }
            }
        }
        UpgradeResult upgradeResult = new UpgradeResult();
        // Success depends only on whether an exception was caught; on success the log is an empty
        // string and errorInfo is null.
        upgradeResult.setSuccess(errorInfo == null);
        upgradeResult.setErrorInfo(errorInfo);
        upgradeResult.setLog(log);
        return upgradeResult;

    }

    /**
     * 基于标识为UpdateCredit的规则，按照单据，生成需要的数据
     */
    private void upgrade() {
        // Rule-set params hold [id, entity, rule key] and entry params hold [rule-set id, entry
        // id, seq, operation], matching the column order of the two insert statements.
        List<Object[]> updateOpBizRuleParams = new LinkedList<>();
        List<Object[]> updateOpBizRuleEntryParams = new LinkedList<>();
        Map<String, List<String>> upOPRuleMap = new HashMap<>(16);
        // 获取所有的需要升级操作规则的单据信息
        buildSysPreBsData(upOPRuleMap);
        buildUpdateOpParam(upOPRuleMap, "UpdateCredit", updateOpBizRuleParams, updateOpBizRuleEntryParams);
        if (!ObjectUtils.isEmpty(updateOpBizRuleParams)) {
            // Rule sets go in before the entries that reference their new ids; an empty list skips
            // its batch.
            DB.executeBatch(metaDBRoute, getInsertOBRuleSQLString(), updateOpBizRuleParams);
        }
        if (!ObjectUtils.isEmpty(updateOpBizRuleEntryParams)) {
            DB.executeBatch(metaDBRoute, getInsertOBRuleEntrySQLString(), updateOpBizRuleEntryParams);
        }
    }

    /**
     * 获取所有基于系统策略，按照，有作用时机，并且关联一张销售单或者发货通知单的，则认为是需要升级的
     */
    private void buildSysPreBsData(Map<String, List<String>> upOPRuleMap) {
        String querySysPreBillstrategySql =
                "SELECT FID,FSTATUS,FISSYS,FENTITYID,FREDUCEOPS,FINCREASEOPS,FCHECKOPS,FCLOSEOPS,FUNCLOSEOPS " +
                        "  FROM T_CCM_BILLSTRATEGY WHERE FISSYS = '1' and FSTATUS = 'C' and FENTITYID in('sm_delivernotice','sm_salorder') ";

        DataSet sysPreBillStrategys = DB.queryDataSet("ccm.OpBizRuleForSysPreClsUpgradePlugin",
                scmDBRoute, querySysPreBillstrategySql);
        try {
            for (Row sysBs : sysPreBillStrategys) {
                // Operations are appended in column order: reduce, increase, close, unclose. The
                // same key may come from several columns and is deduplicated later, in
                // buildUpdateOpParam.
                List<String> upOpList = new LinkedList<>();

                String entityid = sysBs.getString("FENTITYID");

                String reduceOPs = sysBs.getString("FREDUCEOPS");
                if (!StringUtils.isEmpty(reduceOPs)) {
                    // Values are comma lists. Empty pieces are dropped but pieces are not trimmed,
                    // so "audit,,submit" yields [audit, submit] while " submit" keeps its leading
                    // space.
                    String[] reduceOpStrs = reduceOPs.split(",");
                    for (String reduceOp : reduceOpStrs) {
                        if (!StringUtils.isEmpty(reduceOp)) {
                            upOpList.add(reduceOp);
                        }
                    }
                }

                String increaseOPs = sysBs.getString("FINCREASEOPS");
                if (!StringUtils.isEmpty(increaseOPs)) {
                    String[] increaseOpStrs = increaseOPs.split(",");
                    for (String increaseOp : increaseOpStrs) {
                        if (!StringUtils.isEmpty(increaseOp)) {
                            upOpList.add(increaseOp);
                        }
                    }
                }

                String closeOps = sysBs.getString("FCLOSEOPS");
                if (!StringUtils.isEmpty(closeOps)) {
                    String[] closeOpStrs = closeOps.split(",");
                    for (String closeOp : closeOpStrs) {
                        if (!StringUtils.isEmpty(closeOp)) {
                            upOpList.add(closeOp);
                        }
                    }
                }

                String uncloseOps = sysBs.getString("FUNCLOSEOPS");
                if (!StringUtils.isEmpty(uncloseOps)) {
                    String[] uncloseOpStrs = uncloseOps.split(",");
                    for (String uncloseOp : uncloseOpStrs) {
                        if (!StringUtils.isEmpty(uncloseOp)) {
                            upOpList.add(uncloseOp);
                        }
                    }
                }

                if (upOpList != null && upOpList.size() > 0) {
                    // If several strategies share an entity, the later row replaces the earlier
                    // list; a strategy with no operations adds nothing.
                    upOPRuleMap.put(entityid, upOpList);
                }
            }
        } finally {
            if (sysPreBillStrategys != null) sysPreBillStrategys.close();
        }
    }

    /**
     * 根据规则标识获取已有的规则集及规则集下已支持的操作，为销售单或发货通知单缺少的操作组装新增分录参数，
     * 规则集不存在时一并组装新增规则集参数
     */
    private void buildUpdateOpParam(Map<String, List<String>> needUpOPRuleMap, String opBizRuleKey,
                                    List<Object[]> updateOpBizRuleParams, List<Object[]> updateOpBizRuleEntryParams) {
        if (needUpOPRuleMap != null && !needUpOPRuleMap.isEmpty()) {
            // The left join returns one row per existing entry, plus a row with a null OPKEY for a
            // rule set that has no entries, so an empty rule set is still found.
            String queryUpOpBizRuleSql = "SELECT R.FID AS ID, R.FOBJECTTYPEID AS OBJECTTYPEID, R.FOPBIZRULE AS OPBIZRULE, RE.FOPERATIONKEY AS OPKEY " +
                    " ,RE.FENTRYID as ENTRYID " +
                    " FROM T_META_OPBIZRULESET R LEFT JOIN T_META_OPBIZRULESETENTRY RE ON RE.FID = R.FID " +
                    " WHERE R.FOBJECTTYPEID IN ('sm_salorder','sm_delivernotice') AND R.FOPBIZRULE = ? ";

            DataSet upOpBizRules = DB.queryDataSet("ccm.OpBizRuleForSysPreClsUpgradePlugin", metaDBRoute,
                    queryUpOpBizRuleSql, new Object[]{opBizRuleKey});
            try {
                for (Map.Entry<String, List<String>> upEntry : needUpOPRuleMap.entrySet()) {
                    String eid = upEntry.getKey();
                    // An operation listed twice is added once, with one entry id.
                    List<String> needUpOps = new LinkedList<>(new LinkedHashSet<>(upEntry.getValue()));
                    // Each entity scans its own copy of the query result, leaving the original for
                    // later entities and for the final close.
                    DataSet upOpRulesCopy = upOpBizRules.copy();
                    // ruleSetId stays 0 when no rule set exists for this entity; with several
                    // matching rule sets, the last row seen wins.
                    long ruleSetId = 0;
                    // seq starts at 1 and counts existing entries. For example, a rule set with
                    // two entries leaves seq at 3, so two missing operations get seq 3 and 4.
                    int seq = 1;
                    for (Row upBR : upOpRulesCopy) {
                        if (StringUtils.isEmpty(upBR.getString("OBJECTTYPEID"))) continue;
                        if (!upBR.getString("OBJECTTYPEID").equals(eid)) continue;
                        ruleSetId = upBR.getLong("ID");
                        String opKey = upBR.getString("OPKEY");
                        if (StringUtils.isEmpty(opKey)) continue;
                        seq++;
                        // Removing from the list leaves only the operations the rule set lacks.
                        if (needUpOps.contains(opKey)) {
                            needUpOps.remove(opKey);
                        }
                    }
                    if (needUpOps != null && needUpOps.size() > 0) {
                        // Ids for all new entries are allocated in one call, and each operation
                        // takes the id at its own index in needUpOps.
                        long[] entryids = getEntryIds("T_META_OPBIZRULESETENTRY", needUpOps.size());

                        Object[] insertUpOpBizRuleParam = new Object[3];
                        // A new rule-set row is queued only when none was found; its id is then
                        // shared by the entries queued below.
                        if (ruleSetId <= 0) {
                            ruleSetId = getEntryId("T_META_OPBIZRULESET");
                            insertUpOpBizRuleParam[0] = ruleSetId;
                            insertUpOpBizRuleParam[1] = eid;
                            insertUpOpBizRuleParam[2] = opBizRuleKey;
                            updateOpBizRuleParams.add(insertUpOpBizRuleParam);
                        }

                        for (String upop : needUpOps) {
                            Object[] insertUpOpBizRuleEntryParam = new Object[4];
                            insertUpOpBizRuleEntryParam[0] = ruleSetId;
                            insertUpOpBizRuleEntryParam[1] = entryids[needUpOps.indexOf(upop)];
                            insertUpOpBizRuleEntryParam[2] = seq++;
                            insertUpOpBizRuleEntryParam[3] = upop;
                            updateOpBizRuleEntryParams.add(insertUpOpBizRuleEntryParam);
                        }
                    }
                }
            } finally {
                if (upOpBizRules != null) upOpBizRules.close();
            }
        }
    }

    /**
     * Generates count long ids for the named table in a single call.
     */
    private static long[] getEntryIds(String tableName, int count) {
        return DB.genLongIds(tableName, count);
    }

    /**
     * Single-id form, used for a new rule-set row.
     */
    private static long getEntryId(String tableName) {
        return DB.genLongId(tableName);
    }

    private String getInsertOBRuleSQLString() {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO T_META_OPBIZRULESET (FID,FOBJECTTYPEID,FOPBIZRULE)");
        sb.append(" VALUES (?,?,?)");
        return sb.toString();
    }

    private String getInsertOBRuleEntrySQLString() {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO T_META_OPBIZRULESETENTRY (FID,FENTRYID,FSEQ,FOPERATIONKEY)");
        sb.append(" VALUES (?,?,?,?)");
        return sb.toString();
    }
}
