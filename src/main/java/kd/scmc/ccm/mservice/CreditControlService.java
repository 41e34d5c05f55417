/*
 * Routes credit-control requests (check, update, quota changes, balance and amount queries,
 * journal rebuilds and journal rollback) either to CreditControlServiceImpl or to the legacy
 * CreditService, depending on two application parameters read on every call. Each entry point
 * wraps its work in a transaction or an audit scope, logs its elapsed time, and most clear the
 * thread's Monitor state when they finish. Legacy CheckResult and QueryBalanceResult lists are
 * converted by fastjson into lists of maps, so callers always receive plain maps. The legacy
 * rollback path reverses archive sums under distributed locks, and it also handles a compensation
 * list of journal ids kept in the "ccm" app cache.
 */
package kd.scmc.ccm.mservice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.audit.Auditable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.ext.bd.metrics.BizMetricsServiceHelper;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scmc.ccm.business.balance.QueryBalanceResult;
import kd.scmc.ccm.business.check.CheckResult;
import kd.scmc.ccm.business.monitor.Monitor;
import kd.scmc.ccm.business.pojo.SimpleArchiveInfo;
import kd.scmc.ccm.business.service.CreditService;
import kd.scmc.ccm.common.apm.Audit;
import kd.scmc.ccm.common.helper.CcmAppParamHelper;
import kd.scmc.ccm.mservice.api.ICreditControlService;
import kd.sdk.scmc.ccm.extpoint.ICcmServiceCasePlugin;

/**
 * Holds no instance state apart from the static logger, and each legacy call builds a fresh
 * CreditService, so one instance can serve many calls.
 */
public class CreditControlService implements ICreditControlService {

    public static final Log logger = LogFactory.getLog(CreditControlService.class);

    @Override
    public List<Map<String, Object>> check(DynamicObject[] bills, String operateKey) {
        // Passes null entry ids, entry key and extra map, so the whole bill is checked rather than
        // selected lines.
        return check(bills,null,null,operateKey,null);
    }

    /**
     * The route is chosen in a fixed order: the "isnewcredit" app parameter comes first and calls
     * the new implementation's plain check with only bills and operateKey. useNewCreditCtl comes
     * second and forwards the line-level arguments to checkSupLineOp. Otherwise the legacy
     * CreditService result is converted to maps.
     */
    private List<Map<String, Object>> check(DynamicObject[] bills, List<Long> operateEntryIds, String operateEntryKey,
                                            String operateKey, Map<String, Object> other) {
        long t = System.currentTimeMillis();
        // TX.required joins the caller's transaction if there is one, so a rollback mark set here
        // also affects the caller's work.
        try (TXHandle tx = TX.required("ccm.check")) {
            try {
                // An empty array returns before any audit or routing, but the finally block below
                // still logs a count of 0 and clears Monitor.
                if (bills.length <= 0) {
                    return Collections.emptyList();
                }
                try (Auditable audit = Audit.audit("ccm.CreditControlService.check")) {
                    final Boolean isNewCreditRoute = getIsNewCreditRoute();
                    if (isNewCreditRoute != null && isNewCreditRoute == Boolean.TRUE) {
                        final ICreditControlService creditCheckService = CreditControlServiceImpl.doCreate();
                        return creditCheckService.check(bills, operateKey);
                    } else if (CcmAppParamHelper.useNewCreditCtl()) {
                        final ICreditControlService creditCheckService = CreditControlServiceImpl.doCreate();
                        return creditCheckService.checkSupLineOp(bills,operateEntryIds,operateEntryKey,operateKey,other);
                    }
                    return wrapResult(new CreditService().check(bills, operateKey));
                }
            } catch (Exception ex) {
                // Marks the transaction for rollback before the exception is examined, so even the
                // converted error result below leaves no partial writes committed.
                tx.markRollback();
                final String expName = ex.getClass().getName();
                logger.error(ex);
                // The exception is matched by its class name string. When it is the ORM design
                // exception, the caller gets one failed result for the first bill instead of an
                // exception. Every other exception is rethrown after logging.
                if ("kd.bos.dataentity.exception.ORMDesignException".equals(expName)) {
                    DynamicObjectType dt = bills[0].getDynamicObjectType();
                    // Uses the bill's billno when its type has that property, and falls back to
                    // the id value otherwise, so the error always names some bill.
                    String billNo = dt.getProperty("billno") != null ? bills[0].getString("billno") : bills[0].getString("id");
                    return wrapResult(getBadDataFieldExp(billNo, ex.getMessage()));
                }
                throw ex;
            }
        } finally {
            // Converts elapsed milliseconds to seconds with three decimals, half-up; for example
            // 1234 ms becomes 1.234 and 5 ms becomes 0.005.
            BigDecimal costSecond = BigDecimal.valueOf(System.currentTimeMillis() - t).divide(BigDecimal.valueOf(1000), 3, RoundingMode.HALF_UP);
            logger.info("creditservice check： billcount={}，costtime={} s", bills.length, costSecond);
            // Runs on every exit, including the early empty return and rethrown exceptions, so
            // Monitor data from this call does not leak into later work on the thread.
            Monitor.clear();
        }
    }


    /**
     * 业务数据异常提示(单据实体字段发生变化)
     */
    private List<CheckResult> getBadDataFieldExp(String billNo, String exp) {
        // Builds exactly one failed result of type "error", with the raw exception message placed
        // into the localized configuration hint through the %s slot.
        CheckResult result = new CheckResult();
        result.setSuccess(false);
        String tipMsg = String.format(ResManager.loadKDString("单据实体字段发现变化，请修改“信用控制管理>单据注册或单据策略”相关配置，详情“%s”。",
                "CreditControlService_0", "scmc-ccm-mservice", new Object[0]), exp);
        result.setMessage(tipMsg);
        result.setBillno(billNo);
        result.setMessageType("error");
        return Collections.singletonList(result);
    }

    /**
     * Returns only the "checkResults" entry of the update map; a null or empty map yields a new
     * empty LinkedList rather than null.
     */
    public List<Map<String, Object>> update(DynamicObject[] bills, String operateKey) {
        Map<String, List> resultMap = update(bills, null, null, operateKey, null, false);
        if (resultMap != null && resultMap.size() > 0) {
            return resultMap.get("checkResults");
        } else {
            return new LinkedList<Map<String, Object>>();
        }
    }

    /**
     * Sets isReturnLock, so on the legacy route the returned map also carries the "lockKeys" list
     * produced by CreditService.
     */
    public Map<String, List> updateAndReturnLock(DynamicObject[] bills, String operateKey) {
        return update(bills, null, null, operateKey, null, true);
    }

    @Override
    public Map<String, List> updateSupLineOp(DynamicObject[] bills, List<Long> operateEntryIds,
                                             String operateEntryKey, String operateKey, Map<String, Object> other) {
        // Forwards the line-level arguments unchanged, with isReturnLock false.
        return update(bills,operateEntryIds,operateEntryKey,operateKey,other,false);
    }

    @Override
    public List<Map<String, Object>> checkSupLineOp(DynamicObject[] bills, List<Long> operateEntryIds,
                                                    String operateEntryKey, String operateKey, Map<String, Object> other) {
        return check(bills, operateEntryIds, operateEntryKey, operateKey, other);
    }

    @Override
    public void execUpdateAndReleaseLocks(String lockKey, Map<String, Object> other ) {
        // TX.requiresNew gives this work its own transaction, which commits or rolls back
        // independently of the caller's.
        try (TXHandle h = TX.requiresNew()) {
            boolean isNewUpd = CcmAppParamHelper.useNewCreditCtl();
            if(isNewUpd){
                final ICreditControlService creditUpdateService = CreditControlServiceImpl.doCreate();
                creditUpdateService.execUpdateAndReleaseLocks(lockKey,other);
            } else {
                // Strips the update lock prefix to recover the bill id; for example
                // "CCM:CREDIT:UPDATE:123" becomes "123", which is then the cache key suffix.
                String billId = lockKey.replace("CCM:CREDIT:UPDATE:","");
                removeJournalsOnSuccess(billId);
            }
        }
    }

    /**
     * Looks up a comma-separated list of journal ids cached under "deletejournal_" plus the bill
     * id in the "ccm" app cache, and deletes those ccm_journal rows.
     */
    private void removeJournalsOnSuccess(String billId) {
        String cacheKey = "deletejournal_" + billId;
        IAppCache appCache = AppCache.get("ccm");
        String journalIdStr = appCache.get(cacheKey, String.class);
        // A missing or blank cache entry means there is nothing to delete, and no transaction is
        // opened.
        if (StringUtils.isBlank(journalIdStr)) {
            return;
        }
        // The cache entry is removed before parsing and deleting, so a later call for the same
        // bill finds nothing even if the delete below fails.
        appCache.remove(cacheKey);
        // Splits on commas and parses each id; for example "5,7,5" gives the set {5, 7}. A
        // non-numeric piece throws NumberFormatException after the cache entry is already gone.
        Set<Long> journalIds = Arrays.stream(journalIdStr.split(",")).map(Long::parseLong).collect(Collectors.toSet());
        if (journalIds != null && !journalIds.isEmpty()) {
            // Joins the surrounding requiresNew transaction opened by execUpdateAndReleaseLocks,
            // and marks it for rollback if the delete fails.
            try (final TXHandle tx = TX.required()) {
                try {
                    final QFilter idFilter = new QFilter("id", "in", journalIds);
                    DeleteServiceHelper.delete("ccm_journal", idFilter.toArray());
                } catch (final Exception ex) {
                    tx.markRollback();
                    throw ex;
                }
            }
        }
    }

    /**
     * Copies balance, increase sum and reduce sum from the archive info into the archive object,
     * each converted through the BigDecimal constructor.
     */
    private void setArchiveProps(DynamicObject dy, SimpleArchiveInfo info) {

        dy.set("balance", new BigDecimal(info.getBalance()));
        dy.set("increasesum", new BigDecimal(info.getIncreaseSum()));
        dy.set("reducesum", new BigDecimal(info.getReduceSum()));
    }

    /**
     * Unlike check, this uses TX.requiresNew, so the credit update commits separately from the
     * caller's transaction. The result map uses "checkResults", plus "lockKeys" when locks are
     * requested on the legacy route.
     */
    private Map<String, List> update(DynamicObject[] bills, List<Long> operateEntryIds, String operateEntryKey,
                                     String operateKey, Map<String, Object> other, boolean isReturnLock) {
        long t = System.currentTimeMillis();
        Map<String, List> resultMap = new HashMap<>(8);
        try (TXHandle tx = TX.requiresNew("ccm.update")) {
            try (Auditable audit = Audit.audit("ccm.CreditControlService.reduceQuota")) {
                final Boolean isNewCreditRoute = getIsNewCreditRoute();
                // On the new credit route, the new implementation's check results are stored under
                // "checkResults"; no "lockKeys" entry is added.
                if (isNewCreditRoute != null && isNewCreditRoute.booleanValue()) {
                    final ICreditControlService creditUpdateService = CreditControlServiceImpl.doCreate();
                    resultMap.put("checkResults", creditUpdateService.check(bills, operateKey));
                } else if (CcmAppParamHelper.useNewCreditCtl()) {
                    final ICreditControlService creditUpdateService = CreditControlServiceImpl.doCreate();
                    // Returns the implementation's own map directly, but the finally block still
                    // runs, so metrics and Monitor clearing also happen on this path.
                    return creditUpdateService.updateSupLineOp(bills,operateEntryIds,operateEntryKey,operateKey,other);
                }else if (isReturnLock) {
                    Map<String, List> lockResult = new CreditService().updateAndReturnLock(bills, operateKey);
                    // A null lock result leaves the map empty, which the single-list update()
                    // turns into an empty list.
                    if (lockResult != null) {
                        // Only the check results are converted to maps; the lock keys are passed
                        // through as CreditService returned them.
                        resultMap.put("checkResults", wrapResult(lockResult.get("checkResults")));
                        resultMap.put("lockKeys", lockResult.get("lockKeys"));
                    }
                } else {
                    resultMap.put("checkResults", wrapResult(new CreditService().update(bills, operateKey)));
                }
            } catch (Exception ex) {
                tx.markRollback();
                logger.error(ex);
                final String expName = ex.getClass().getName();
                // Same name-based match as in check: the ORM design exception becomes a single
                // error result for the first bill, while other exceptions are rethrown after the
                // rollback mark.
                if ("kd.bos.dataentity.exception.ORMDesignException".equals(expName)) {
                    DynamicObjectType dt = bills[0].getDynamicObjectType();
                    String billNo = dt.getProperty("billno") != null ? bills[0].getString("billno") : bills[0].getString("id");
                    resultMap.put("checkResults", wrapResult(getBadDataFieldExp(billNo, ex.getMessage())));
                    return resultMap;
                }
                throw ex;
            }
        } finally {
            // Elapsed time here stays in milliseconds, and the same value is both the "cost" label
            // and the reported metric value.
            long costTime = System.currentTimeMillis() - t;
            logger.info("creditservice update: billcount={}, costtime={} ms", bills.length, costTime);
            try {
                Map<String, String> labels = new HashMap<>();
                labels.put("cost", String.valueOf(costTime));
                // With no bills the entity label is an empty string, so the metric can still be
                // sent.
                String entityNumber = bills.length > 0 ? bills[0].getDataEntityType().getName() : "";
                labels.put("entityNumber", entityNumber);
                labels.put("operateKey", operateKey);
                labels.put("dataCount", String.valueOf(bills.length));
                BizMetricsServiceHelper.bizMetrics("ccm_creditupdate", new Date(), labels, costTime);
            } catch (Exception ex) {
                logger.error("信用更新业务可观测指标上报异常", ex);
            }
            Monitor.clear();
        }
        return resultMap;
    }

    public List<Map<String, Object>> reduceQuota(DynamicObject[] bills, String operateKey) {
        // Same wrapper pattern as rebuildJournal and increaseQuota: join or start a transaction,
        // mark it for rollback and rethrow on failure, then log the bill count and time and clear
        // Monitor.
        long beginTime = System.currentTimeMillis();
        try (TXHandle tx = TX.required("ccm.reduceQuota")) {
            try (Auditable audit = Audit.audit("ccm.CreditControlService.reduceQuota")) {
                // No routing parameter is consulted here; balance reduction always goes to the
                // legacy CreditService.
                return wrapResult(new CreditService().reduceBalance(bills, operateKey));
            } catch (Exception ex) {
                tx.markRollback();
                logger.error(ex);
                throw ex;
            }
        } finally {
            long endTime = System.currentTimeMillis();
            String auditMessage = "CreditService reduceQuota: BillCount=" + bills.length + ",CostTime=" + (endTime - beginTime);
            logger.info(auditMessage);
            Monitor.clear();
        }
    }

    public List<Map<String, Object>> increaseQuota(DynamicObject[] bills, String operateKey) {
        long beginTime = System.currentTimeMillis();
        try (TXHandle tx = TX.required("ccm.increaseQuota")) {
            try (Auditable audit = Audit.audit("ccm.CreditControlService.increaseQuota")) {
                // Always uses the legacy CreditService, like reduceQuota, with its own transaction
                // name and audit label.
                return wrapResult(new CreditService().increaseBalance(bills, operateKey));
            } catch (Exception ex) {
                tx.markRollback();
                logger.error(ex);
                throw ex;
            }
        } finally {
            long endTime = System.currentTimeMillis();
            String auditMessage = "CreditService increaseQuota: BillCount=" + bills.length + ",CostTime=" + (endTime - beginTime);
            logger.info(auditMessage);
            Monitor.clear();
        }
    }

    @Deprecated
    public List<QueryBalanceResult> queryBalance(DynamicObject bill) {
        long beginTime = System.currentTimeMillis();
        try (Auditable audit = Audit.audit("ccm.CreditControlService.queryBalance")) {
            // No transaction is opened, so the query runs in whatever transaction the caller
            // already has.
            return new CreditService().queryBalance(bill);
        } finally {
            long endTime = System.currentTimeMillis();
            String auditMessage = "CreditService queryBalance: ,CostTime=" + (endTime - beginTime);
            logger.info(auditMessage);
            Monitor.clear();
        }
    }

    @Deprecated
    public List<QueryBalanceResult> queryBalancebyScheme(Long bill, Set<String> elements) {
        long beginTime = System.currentTimeMillis();
        try (Auditable audit = Audit.audit("ccm.CreditControlService.queryBalancebyScheme")) {
            return new CreditService().queryBalancebyScheme(bill, elements);
        } finally {
            long endTime = System.currentTimeMillis();
            String auditMessage = "CreditService queryBalancebyScheme: ,CostTime=" + (endTime - beginTime);
            logger.info(auditMessage);
        }
    }

    public List<Map<String, Object>> queryBalanceNew(DynamicObject bill) {
        long beginTime = System.currentTimeMillis();
        try (Auditable audit = Audit.audit("ccm.CreditControlService.queryBalance")) {
            // wrapQBResult turns each QueryBalanceResult into a map, so callers avoid depending on
            // the result class.
            return wrapQBResult(new CreditService().queryBalance(bill));
        } finally {
            long endTime = System.currentTimeMillis();
            String auditMessage = "CreditService queryBalance: ,CostTime=" + (endTime - beginTime);
            logger.info(auditMessage);
            Monitor.clear();
        }
    }

    public List<Map<String, Object>> queryBalancebySchemeNew(Long bill, Set<String> elements) {
        long beginTime = System.currentTimeMillis();
        try (Auditable audit = Audit.audit("ccm.CreditControlService.queryBalancebyScheme")) {
            // Map-returning counterpart of queryBalancebyScheme, using the same audit label.
            return wrapQBResult(new CreditService().queryBalancebyScheme(bill, elements));
        } finally {
            long endTime = System.currentTimeMillis();
            String auditMessage = "CreditService queryBalancebyScheme: ,CostTime=" + (endTime - beginTime);
            logger.info(auditMessage);
        }
    }

    public List<Map<String, Object>> rebuildJournal(DynamicObject[] bills, String operateKey) {
        long beginTime = System.currentTimeMillis();
        try (TXHandle tx = TX.required("ccm.rebuildJournal")) {
            try (Auditable audit = Audit.audit("ccm.CreditControlService.rebuildJournal")) {
                // Runs inside TX.required, so a failed rebuild marks the caller's transaction for
                // rollback as well.
                return wrapResult(new CreditService().rebuildJournal(bills, operateKey));
            } catch (Exception ex) {
                tx.markRollback();
                logger.error(ex);
                throw ex;
            }
        } finally {
            long endTime = System.currentTimeMillis();
            String auditMessage = "CreditService rebuildJournal: ,CostTime=" + (endTime - beginTime);
            logger.info(auditMessage);
            Monitor.clear();
        }
    }

    public List<Map<String, Object>> rebuildJournals(DynamicObject[] bills, String operateKey, Map<String, Object> parameters) {
        long beginTime = System.currentTimeMillis();
        try (TXHandle tx = TX.required("ccm.rebuildJournals")) {
            try (Auditable audit = Audit.audit("ccm.CreditControlService.rebuildJournals")) {
                // The parameters map is handed unchanged to CreditService.rebuildJournals.
                return wrapResult(new CreditService().rebuildJournals(bills, operateKey, parameters));
            } catch (Exception ex) {
                tx.markRollback();
                logger.error(ex);
                throw ex;
            }
        } finally {
            long endTime = System.currentTimeMillis();
            String auditMessage = "CreditService rebuildJournals: ,CostTime=" + (endTime - beginTime);
            logger.info(auditMessage);
            Monitor.clear();
        }
    }

    public List<Map<String, Object>> queryAmountSum(String type, List<String> values) {
        long beginTime = System.currentTimeMillis();
        try (Auditable audit = Audit.audit("ccm.CreditControlService.queryAmountSum")) {
            // The results are converted to fastjson maps in the same way as wrapResult, so callers
            // receive plain maps instead of result objects.
            return (List) JSON.toJSON(new CreditService().queryAmountSum(type, values));
        } finally {
            long endTime = System.currentTimeMillis();
            String auditMessage = "CreditService queryBalance: ,CostTime=" + (endTime - beginTime);
            logger.info(auditMessage);
            Monitor.clear();
        }
    }

    public List<Map<String, Object>> queryDaySum(String type, List<String> values) {
        long beginTime = System.currentTimeMillis();
        try (Auditable audit = Audit.audit("ccm.CreditControlService.queryDaySum")) {
            // Converted to maps like queryAmountSum; the unchecked cast relies on fastjson
            // producing a JSONArray, which implements List, for a collection.
            return (List) JSON.toJSON(new CreditService().queryDaySum(type, values));
        } finally {
            long endTime = System.currentTimeMillis();
            String auditMessage = "CreditService queryDaySum: ,CostTime=" + (endTime - beginTime);
            logger.info(auditMessage);
            Monitor.clear();
        }
    }

    public List<Map<String, Object>> queryOverdueAmt(String type, List<String> values) {
        long beginTime = System.currentTimeMillis();
        try (Auditable audit = Audit.audit("ccm.CreditControlService.queryOverdueAmt")) {
            // Same map conversion as queryDaySum.
            return (List) JSON.toJSON(new CreditService().queryOverdueAmt(type, values));
        } finally {
            long endTime = System.currentTimeMillis();
            String auditMessage = "CreditService queryOverdueAmt: ,CostTime=" + (endTime - beginTime);
            logger.info(auditMessage);
            Monitor.clear();
        }
    }

    private List<Map<String, Object>> wrapQBResult(List<QueryBalanceResult> qbr) {
        // JSON.toJSON turns a collection into a JSONArray of JSONObject maps, and a null list
        // comes back as null.
        return (List) JSON.toJSON(qbr);
    }

    private List<Map<String, Object>> wrapResult(List<CheckResult> checkResults) {
        // Each CheckResult becomes a JSONObject whose keys come from the bean properties, such as
        // the message, billno and messageType set in getBadDataFieldExp.
        return (List<Map<String, Object>>)JSON.toJSON(checkResults);
    }

    /**
     * 取信用路由参数
     * @return 参数值，未取到应用参数时为null
     */
    private Boolean getIsNewCreditRoute() {
        // The parameter is read for the current request's organization from the parameter cache,
        // so the route can differ between organizations.
        AppParam appParam = new AppParam("0N6JIY2ETSPF", "15", RequestContext.get().getOrgId(),0L);
        Map<String, Object> pmAppParameterMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        if(pmAppParameterMap == null) {
            return null;
        }
        // A missing "isnewcredit" key also yields null, which the callers treat the same as false.
        return (Boolean) pmAppParameterMap.get("isnewcredit");
    }

    /**
     * 获取单据信用配置所需字段
     * @param entityKey
     * @return
     */
    public Set<String> getCreditEntityConfigField(String entityKey) {
        // Loads the ccm_entityconfig record whose number is the entity key, using the cache; the
        // fields of its "selectors" rows become the base field set.
        DynamicObject entityConfig = BusinessDataServiceHelper.loadSingleFromCache(entityKey, "ccm_entityconfig");
        if (entityConfig == null) {
            throw new KDBizException("None credit setting was found,entityKey=" + entityKey);
        }
        Set<String> selectors = new HashSet<>();
        DynamicObjectCollection selectorEntry = entityConfig.getDynamicObjectCollection("selectors");
        for (DynamicObject selectorRow : selectorEntry) {
            selectors.add(selectorRow.getString("field"));
        }
        // 单据编号返回出来
        selectors.add("billno");

        // The extra archive fields are added only under the new credit control parameter and only
        // for the archive privilege entity; the sales entities get row status fields instead.
        if(CcmAppParamHelper.useNewCreditCtl() && "ccm_achive_privilege".equals(entityKey)) {
            // 信控档案必须值
            selectors.add("dimensionvalue");
            selectors.add("srcbillentity");
            selectors.add("srcbillno");
            selectors.add("srcbillid");
            selectors.add("applydate");
        } else if(CcmAppParamHelper.useNewCreditCtl() &&
                ("sm_salorder".equals(entityKey) || "sm_delivernotice".equals(entityKey)
                        || "sm_returnapply".equals(entityKey)) ) {
            //销售类单据补充行状态字段
            selectors.add("rowclosestatus");
            selectors.add("rowterminatestatus");
            selectors.add("linetype");
        }

        // 访问SPI插件,拓展自定义字段
        PluginProxy<ICcmServiceCasePlugin> pluginProxy = PluginProxy.create(null, ICcmServiceCasePlugin.class,
                "SCMC_CCM_SERVICE_BILLGRPBYSCHEME", null);
        // Calls the extension plugins; only the first set in the returned list is merged, and a
        // null or empty list adds nothing.
        List<Set<String>> results = pluginProxy.callReplace(plugin -> plugin.getExtendPropertys(entityKey));
        if (results != null && !results.isEmpty()) {
            selectors.addAll(results.get(0));
        }
        return selectors;
    }

    @Override
    public Map<String, Object> updateOutBillSrcCloseBillCredit(Long[] billIdArr, Long[] entryIdArr,
                                                               String operateKey, Map<String, Object> other) {
        // Returns null when either array is null; empty arrays are still passed on to the new
        // implementation.
        if (null == billIdArr || null == entryIdArr) {
            return null;
        }
        return CreditControlServiceImpl.doCreate().updateOutBillSrcCloseBillCredit(billIdArr, entryIdArr, operateKey, other);
    }

    public String getExtCheckHandlerName() {
        String content = "";
        QFilter filter = new QFilter("key", "=", "CheckResultHandler");
        // Reads the ccm_globalconfig row whose key is "CheckResultHandler"; if there is none, the
        // method returns an empty string.
        DynamicObject standardConfig = BusinessDataServiceHelper.loadSingleFromCache("ccm_globalconfig", "value", filter.toArray());
        if (!ObjectUtils.isEmpty(standardConfig)) {
            // The stored value is trimmed, so surrounding whitespace in the configured handler
            // name is dropped.
            content = standardConfig.getString("value").trim();
        }
        return content;
    }

    @Deprecated
    public void rollbackCreditJournal(List<Long> rollBackIds, String opKey) {
        // Takes the trace id from the current request so the legacy filter can match journals
        // written under this same request.
        final String traceId = RequestContext.get().getTraceId();
        rollbackCreditJournal(rollBackIds,opKey,traceId);
    }

    @Override
    public void rollbackCreditJournal(List<Long> rollBackIds, String opKey, String traceId) {
        // The same useNewCreditCtl parameter that routes update decides here, so a rollback
        // follows the path the original update took, provided the parameter has not changed in
        // between.
        boolean isNewUpd = CcmAppParamHelper.useNewCreditCtl();
        if(isNewUpd){
            final ICreditControlService creditUpdateService = CreditControlServiceImpl.doCreate();
            creditUpdateService.rollbackCreditJournal(rollBackIds,opKey,traceId);
        } else {
            rollbackCreditJournal_Old(rollBackIds,opKey,traceId);
        }
    }
    /**
     * Works in one of two modes. If the app cache holds journal ids under "deletejournal_" plus
     * the trace id, those journals are added back into archive sums and kept. Otherwise the
     * journals matching trace id, operation and main bill ids are subtracted from the sums and
     * then deleted.
     */
    private void rollbackCreditJournal_Old(List<Long> rollBackIds, String opKey, String traceId) {

        StringBuilder logBuilder = new StringBuilder();
        List<QFilter> filters = new ArrayList<>(4);
        // 补偿回滚
        String cacheKey = "deletejournal_" + traceId;
        IAppCache appCache = AppCache.get("ccm");
        String journalIdStr = appCache.get(cacheKey, String.class);
        // Reserve mode takes precedence: when the cache entry exists, the trace id, operation and
        // bill id filters are not used at all.
        boolean isReserve = StringUtils.isNotBlank(journalIdStr);
        if (isReserve) {
            logBuilder.append("reseveOp,journals:").append(journalIdStr);
            Set<Long> journalIds = Arrays.stream(journalIdStr.split(",")).map(Long::parseLong).collect(Collectors.toSet());
            filters.add(new QFilter("id", "in", journalIds));
            // The cache entry is consumed before the database work, so a repeated rollback for the
            // same trace id falls back to the filter mode.
            appCache.remove(cacheKey);
        } else {
            // traceid和op为核心，防止更新了别人的信用
            filters.add(new QFilter("traceid", "=", traceId));
            filters.add(new QFilter("op", "=", opKey));
            filters.add(new QFilter("mainbillid", "in", rollBackIds));
        }

        // requiresNew keeps the archive update and the journal delete in one transaction of their
        // own, so both are committed or both are rolled back regardless of the caller.
        try (TXHandle tx = TX.requiresNew()) {
            // DB查询流水
            DynamicObject[] journals = BusinessDataServiceHelper.load("ccm_journal",
                    "id,scheme.id,dimensionvalue,direction,archiveid,amount", filters.toArray(new QFilter[0]));
            logBuilder.append("ccm: to delete journals: ").append(journals.length);
            if (ObjectUtils.isEmpty(journals)) {
                return;
            }
            // Groups journals by archive id so that each archive's sums are computed from only its
            // own journals.
            Map<Long, List<DynamicObject>> journalGroupbyArchive = Stream.of(journals).collect(Collectors.groupingBy(journal ->
                    journal.getLong("archiveid")
            ));
            Set<Long> archiveIds = journalGroupbyArchive.keySet();
            logBuilder.append("ccm: updateableArchiveIds: ").append(archiveIds);
            try {
                // 锁定方案+维度，
                Set<String> lockkeys = new HashSet<>(16);
                Set<String> lockSuccessKeys = new HashSet<>(16);
                Set<String> lockFailKeys = new HashSet<>(16);
                for (List<DynamicObject> journalGrp : journalGroupbyArchive.values()) {
                    // 每一个维度都需要锁定
                    if (journalGrp != null) {
                        for (DynamicObject journal : journalGrp) {
                            // The lock key is the scheme id and dimension value; for example
                            // scheme 12 with dimension value D1 gives "12:D1". Journals of the
                            // same archive that share it produce only one lock.
                            String lockKey = journal.getLong("scheme.id") + ":" + journal.getString("dimensionvalue");
                            lockkeys.add(lockKey);
                        }
                    }
                }
                List<DLock> dLocks = new ArrayList<>(lockkeys.size());
                for (String key : lockkeys) {
                    DLock dLock = DLock.createReentrant(key);
                    //加锁等待超时3s
                    boolean isSuccessLock = dLock.tryLock(3000L);
                    if (!isSuccessLock) {
                        lockFailKeys.add(key);
                    } else {
                        lockSuccessKeys.add(key);
                        dLocks.add(dLock);
                    }
                }
                // dLocks has one entry per key taken, so when none is taken no listener is
                // registered.
                if (!dLocks.isEmpty()) {
                    // onEnded runs whether the transaction commits or rolls back, so the locks
                    // taken stay held until the archive save and the journal delete are final, and
                    // are released either way.
                    TX.addCommitListener(new CommitListener() {
                        @Override
                        public void onEnded(boolean b) {
                            for (DLock reentrantLock : dLocks) {
                                reentrantLock.unlock();
                            }
                        }
                    });
                }
                logBuilder.append("ccm: rollbacktrylock fail: ").append(lockFailKeys);
                logBuilder.append("ccm: rollbacktrylock success: ").append(lockSuccessKeys);
                logBuilder.append("ccm: rollbacktrylock success,locktime: ").append(new Date());
                // Archive sums are not updated without every lock; the rollback fails instead.
                if (!lockFailKeys.isEmpty()) {
                    // Thrown after the unlock listener is registered, so the locks already taken
                    // are still freed when the rolled-back transaction ends.
                    throw new KDBizException(ResManager.loadKDString("信用数据正在被其他操作更新，请稍后再试。",
                            "CreditControlService_1", "scmc-ccm-mservice", new Object[0]));
                }

                //取出主档
                DynamicObject[] archives = BusinessDataServiceHelper.load(
                        archiveIds.toArray(new Long[0]),
                        EntityMetadataCache.getDataEntityType("ccm_archive"));

                //逐条更新sum
                for (DynamicObject archive : archives) {
                    // An archive id that loads no record is skipped, and its journals have no
                    // effect on any sums.
                    if (archive == null) {
                        continue;
                    }

                    // 统计发生额
                    BigDecimal reduceSum = BigDecimal.ZERO;
                    BigDecimal increaseSum = BigDecimal.ZERO;
                    List<DynamicObject> journalGroup = journalGroupbyArchive.get(archive.getLong("id"));
                    // Any direction other than "REDUCE" counts as an increase. For example,
                    // journals REDUCE 30 and INCREASE 10 give reduceSum 30 and increaseSum 10.
                    for (DynamicObject journal : journalGroup) {
                        BigDecimal amount = journal.getBigDecimal("amount");
                        if ("REDUCE".equals(journal.getString("direction"))) {
                            reduceSum = reduceSum.add(amount);
                        } else {
                            increaseSum = increaseSum.add(amount);
                        }
                    }
                    // 更新档案
                    BigDecimal oldReduceSum = archive.getBigDecimal("reducesum");
                    BigDecimal oldIncreaseSum = archive.getBigDecimal("increasesum");
                    BigDecimal oldBalance = archive.getBigDecimal("balance");
                    if (isReserve) {
                        // 如果是要回滚已经删除的流水，那么更新结果要增加
                        archive.set("reducesum", oldReduceSum.add(reduceSum));
                        archive.set("increasesum", oldIncreaseSum.add(increaseSum));
                        archive.set("balance", oldBalance.add(increaseSum).subtract(reduceSum));
                    } else {
                        // Reverses the journals. From the same old values, the result is reducesum
                        // 70, increasesum 30 and balance 500 - 10 + 30 = 520.
                        archive.set("reducesum", oldReduceSum.subtract(reduceSum));
                        archive.set("increasesum", oldIncreaseSum.subtract(increaseSum));
                        archive.set("balance", oldBalance.subtract(increaseSum).add(reduceSum));
                    }
                }

                // All changed archives are saved in one call before any journal is deleted, inside
                // the same transaction.
                SaveServiceHelper.update(archives);
                if (!isReserve) {
                    // Reuses the same filters that selected the journals, so only the rows that
                    // were just reversed are deleted; in reserve mode no rows are deleted.
                    DeleteServiceHelper.delete("ccm_journal", filters.toArray(new QFilter[0]));
                }
            } catch (Exception ex) {
                // A failure at any point, including a lock timeout, rolls back both the archive
                // saves and the journal delete.
                tx.markRollback();
                throw ex;
            } finally {
                // The accumulated lock and journal details are logged on success and on failure
                // alike.
                logger.info(logBuilder.toString());
            }
        }
    }

}
