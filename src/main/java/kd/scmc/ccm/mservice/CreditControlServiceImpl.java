/*
 * Runs credit-control checks and updates for business bills, first cutting each bill down to the
 * entry rows being operated on and then handing the bills to check or update services built by
 * CreditServiceFactory. check and update call checkSupLineOp and updateSupLineOp with no row
 * selection, and both of those go through processedLineOperate. A second path starts from sales
 * outbound rows: it walks their upstream link tree to sales order, delivery notice and return
 * apply rows, reloads those bills with their configured credit fields, and sends the rows whose
 * close status fits the close or unclose operation to the update service. State is shared through
 * entries in the "ccm" app cache, keyed by CcmCacheUtil.getCacheKey, which hold pending journal
 * deletions, archive totals and lock keys. execUpdateAndReleaseLocks applies such an entry,
 * rollbackCreditJournal reverses journals, and both release the locks and remove the entry.
 */
package kd.scmc.ccm.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ccm.business.CreditServiceFactory;
import kd.scmc.ccm.business.ext.NeedKeepEntryInfo;
import kd.scmc.ccm.business.ext.RowOpServiceManager;
import kd.scmc.ccm.business.pojo.SimpleArchiveInfo;
import kd.scmc.ccm.business.pojo.UpdateCache;
import kd.scmc.ccm.common.helper.CcmAppParamHelper;
import kd.scmc.ccm.common.util.CcmCacheUtil;
import kd.scmc.ccm.mservice.api.ICreditControlService;
import kd.sdk.scmc.ccm.extpoint.ICcmServiceCasePlugin;

/**
 * Holds no instance state besides the static logger. Because the constructor is private, instances
 * are only obtained through doCreate.
 */
public class CreditControlServiceImpl implements ICreditControlService {

    public final static Log logger = LogFactory.getLog(CreditControlServiceImpl.class);

    /**
     * 信控校验
     * @param bills 业务单据数据 -无分录操作
     * @return {message:提示信息, success:校验结果}
     */
    @Override
    public List<Map<String, Object>> check(DynamicObject[] bills, String operateKey) {
        // Passing null entry ids and a null entry key means the whole bill is checked, unless
        // RowOpServiceManager selects rows to keep for this operation inside processedLineOperate.
        return checkSupLineOp(bills, null, null, operateKey, null);
    }

    /**
     * 信控更新
     * @param bills 业务单据数据 -无分录操作
     * @return {message:提示信息, success:校验结果}
     */
    public List<Map<String, Object>> update(DynamicObject[] bills, String operateKey) {
        // updateSupLineOp returns an empty map when bills are missing or the operation is blank;
        // that case falls through to an empty LinkedList instead of a null list.
        Map<String, List> resultMap = updateSupLineOp(bills, null, null, operateKey, null);
        if (resultMap != null && resultMap.size() > 0) {
            return resultMap.get("checkResults");
        }
        return new LinkedList<>();
    }

    /**
     * 更新业务数据信息到信控模块并返回校验结果
     * 
     * @param bills 业务单据数据 -支持处理部分行操作
     * @param operateEntryIds 操作分录行IDs 
     * @param operateEntryKey 被操作的分录标识
     * @param opKey 业务操作标识
     * @param otherParams 其它自定义参数
     * @return 信控更新结果信息，{checkResults:[{message:提示信息, success:校验结果}]}
     */
    @Override
    public Map<String, List> updateSupLineOp(DynamicObject[] bills, List<Long> operateEntryIds, String operateEntryKey, String opKey, Map<String, Object> otherParams) {
        // Bad input is logged and answered with an empty map rather than an exception, so update
        // can test for size 0.
        if (bills == null || bills.length == 0) {
            logger.error("update-业务数据为空"); 
            return Collections.emptyMap();
        }
        if (StringUtils.isBlank(opKey)) {
            logger.error("update-操作为空");
            return Collections.emptyMap();
        }
        // A mutable list is needed because processedLineOperate appends kept row ids with addAll;
        // a list supplied by the caller is changed in place the same way.
        if (operateEntryIds == null) operateEntryIds = new ArrayList<>();
        // operateEntryKey passed on the next line is still this method's parameter: the key that
        // processedLineOperate may pick from RowOpServiceManager is only assigned to its own local
        // copy. The id list, however, carries any added ids.
        DynamicObject[] processedBills = processedLineOperate(bills, operateEntryIds, operateEntryKey, opKey);
        List<Map<String, Object>> list = CreditServiceFactory.doCreateUpdateService(processedBills, operateEntryIds, operateEntryKey, opKey, otherParams).invokeMicroService();
        // Sized 1 because the map only ever holds the "checkResults" key.
        Map<String, List> resultMap = new HashMap<>(1);
        resultMap.put("checkResults", list);
        return resultMap;
    }

    /**
     * 信控校验
     * @param bills 业务单据数据 -支持处理部分行操作
     * @param operateEntryIds 操作分录行Id集合
     * @param operateEntryKey 操作分录行所属分录标识
     * @param opKey 操作
     * @param otherParams 其它自定义参数
     * @return {message:提示信息, success:校验结果}
     */
    @Override
    public List<Map<String, Object>> checkSupLineOp(DynamicObject[] bills, List<Long> operateEntryIds, String operateEntryKey, String opKey, Map<String, Object> otherParams) {
        if (bills == null || bills.length == 0) {
            logger.error("check-业务数据为空"); 
            return Collections.emptyList();
        }
        if (StringUtils.isBlank(opKey)) {
            logger.error("check-操作为空");
            return Collections.emptyList();
        }
        // Same as in updateSupLineOp: the list must be mutable for processedLineOperate, and a
        // caller's list gains any kept row ids.
        if (operateEntryIds == null) operateEntryIds = new ArrayList<>();
        DynamicObject[] processedBills = processedLineOperate(bills, operateEntryIds, operateEntryKey, opKey);
        return CreditServiceFactory.doCreateCheckService(processedBills, operateEntryIds, operateEntryKey, opKey, otherParams).invokeMicroService();
    }

    /**
     * 业务数据行操作处理
     * @param bills 业务单据数据
     * @param operateEntryIds 操作分录行IDs
     * @param operateEntryKey 被操作的分录标识
     * @param opKey 业务操作标识
     * @return 只保留操作分录的单据数据
     */
    private DynamicObject[] processedLineOperate(DynamicObject[] bills, List<Long> operateEntryIds, String operateEntryKey, String opKey) {
        DynamicObject[] processedBills = null;
        // 行业务操作处理：获取需要保留的分录
        NeedKeepEntryInfo needKeepLinesInfo = RowOpServiceManager.getNeedKeepLinesIds(bills, opKey);
        if (needKeepLinesInfo != null) {
            String entryKeyName = needKeepLinesInfo.getEntryKey();
            Set<Long> needKeepEntryIds = needKeepLinesInfo.getEntryIds();
            operateEntryIds.addAll(needKeepEntryIds);
            operateEntryKey = entryKeyName;
        }
        // 剔除非操作数据分录
        if (operateEntryIds != null && operateEntryIds.size() > 0 && StringUtils.isNotEmpty(operateEntryKey)) {
            // Only bills[0] is checked for the entry property, so every bill in the array is
            // expected to share one entity type.
            if (!bills[0].containsProperty(operateEntryKey)) {
                String billKey = bills[0].getDataEntityType().getName();
                throw new KDBizException(ResManager.loadKDString("未获取到单据“%1$s”的第%2$s分录信息，无法更新信用，请确认。", 
                        "CreditControlServiceImpl_0", "scmc-ccm-mservice", new Object[] {billKey, operateEntryKey}));
            }
            DynamicObject[] copyBills = new DynamicObject[bills.length];
            for (int i = 0; i < bills.length; i++) {
                // Rows are removed from the object returned by OrmUtils.clone, not from bills[i]
                // directly.
                DynamicObject cloneBill = (DynamicObject) OrmUtils.clone(bills[i], false, false);
                DynamicObjectCollection entryColl = cloneBill.getDynamicObjectCollection(operateEntryKey);
                // A bill with no rows under the key is only logged; its clone is still put in the
                // result unchanged.
                if (entryColl == null || entryColl.size() <= 0) {
                    logger.error("业务数据分录为空!" + cloneBill.getPkValue());
                } else {
                    Iterator<DynamicObject> it = entryColl.iterator();
                    while (it.hasNext()) {
                        DynamicObject entry = it.next();
                        // Matching compares each row's primary key object with the Long ids. For
                        // ids [101, 103] and rows 101, 102 and 103, row 102 is removed.
                        if (!operateEntryIds.contains(entry.getPkValue())) {
                            it.remove();
                        }
                    }
                }
                copyBills[i] = cloneBill;
            }
            processedBills = copyBills;
        } else {
            processedBills = bills;
        }
        return processedBills;
    }

    /**
     * 按出库单分录更新其上游单据的关闭/反关闭信用
     *
     * @param billIdArr 出库单ID
     * @param entryIdArr 出库单分录ID
     * @param operateKey 操作类型
     * @param otherParams 其它自定义参数
     * @return 操作结果
     */
    @Override
    public Map<String, Object> updateOutBillSrcCloseBillCredit(Long[] billIdArr, Long[] entryIdArr, String operateKey,
            Map<String, Object> otherParams) {
        // For any operation other than "rowunclose", nothing is done unless journal detail rows
        // exist for these outbound bills and entries. The unclose operation always proceeds, and
        // so does a null or empty bill id array.
        if (billIdArr != null && billIdArr.length > 0 && !isUnCloseOperate(operateKey)
                && !checkBillHasJournalDetail(billIdArr, entryIdArr, operateKey)) {
            logger.info("updateOutBillSrcCloseBillCredit-checkBillHasJournalDetail-false");
            return Collections.emptyMap();
        }
        // Loads the upstream link tree of the given rows of the sales outbound entity, with
        // "billentry" as the entry key.
        List<BFRowLinkUpNode> loadLinkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes("im_saloutbill", "billentry",
                billIdArr, entryIdArr, OperateOption.create());// 获取销售出库单的上游关联关系
        // A flat list of every upstream row at any depth, which can hold the same row more than
        // once.
        List<BFRowId> bfRows = getBfRowLst(loadLinkUpNodes);
        // 按照单据分类处理：销售订单、发货通知单、退货申请单
        Set<Long> sobillIds = new HashSet<>(1);
        Set<Long> soentryIds = new HashSet<>(1);
        Set<Long> debillIds = new HashSet<>(1);
        Set<Long> deentryIds = new HashSet<>(1);
        Set<Long> retbillIds = new HashSet<>(1);
        Set<Long> retentryIds = new HashSet<>(1);
        for (BFRowId bfrow : bfRows) {
            long maintableid = bfrow.getMainTableId();
            // The row's main table id is resolved to an entity number, which is what decides the
            // group the row falls into.
            TableDefine tableDefine = EntityMetadataCache.loadTableDefine(maintableid);
            String srcEntityNumber = tableDefine.getEntityNumber();
            long billid = bfrow.getBillId();
            long entryid = bfrow.getEntryId();
            if ("sm_salorder".equals(srcEntityNumber)) {
                sobillIds.add(billid);
                soentryIds.add(entryid);
            }
            if ("sm_delivernotice".equals(srcEntityNumber)) {
                debillIds.add(billid);
                deentryIds.add(entryid);
            }
            if ("sm_returnapply".equals(srcEntityNumber)) {
                retbillIds.add(billid);
                retentryIds.add(entryid);
            }
        }
        // Each source type is updated on its own, in this order: sales order, delivery notice,
        // return apply. Each group gets only its own bill and entry ids.
        if (!sobillIds.isEmpty()) {
            // 更新销售订单信用
            updateBillAutoCloseCredit("sm_salorder", sobillIds, soentryIds, operateKey);
        }
        if (!debillIds.isEmpty()) {
            // 更新发货通知单信用
            updateBillAutoCloseCredit("sm_delivernotice", debillIds, deentryIds, operateKey);
        }
        if (!retbillIds.isEmpty()) {
            // 更新退货申请单信用
            updateBillAutoCloseCredit("sm_returnapply", retbillIds, retentryIds, operateKey);
        }
        // A new empty map is always returned once processing finishes; results are not collected.
        return new HashMap<>();
    }

    /**
     * Both filters must hold, so this asks whether any journal detail was created from one of
     * these bills and one of these entry ids.
     */
    private boolean checkBillHasJournalDetail(Long[] billIdArr, Long[] entryIdArr, String operateKey) {
        QFilter billIdFilter = new QFilter("createbillid", "in", Arrays.asList(billIdArr));
        QFilter entryIdFilter = new QFilter("createentryid", "in", Arrays.asList(entryIdArr));
        return QueryServiceHelper.exists("ccm_journaldetail", new QFilter[] { billIdFilter, entryIdFilter });
    }

    /**
     * 按信控配置字段加载单据数据
     * @param entityKey 实体标识
     * @param billIDs 单据ID
     * @return 单据DynamicObject
     */
    private DynamicObject[] getCreditBillData(String entityKey, Set<Long> billIDs) {
        // Loads only the fields from getCreditEntityConfigField, joined with commas, for the bills
        // with the given ids.
        QFilter qfilter = new QFilter("id", "in", billIDs);
        // 获取信控配置信用字段
        Set<String> selectorSet = getCreditEntityConfigField(entityKey);
        if (selectorSet == null) {
            return null;
        }
        String selectors = String.join(",", selectorSet);
        return BusinessDataServiceHelper.load(entityKey, selectors, qfilter.toArray());
    }

    @Deprecated
    public void rollbackCreditJournal(List<Long> rollBackIds, String opKey) {
        // Uses the trace id of the current request as the journal and cache key.
        rollbackCreditJournal(rollBackIds, opKey, RequestContext.get().getTraceId());
    }

    @Override
    public void rollbackCreditJournal(List<Long> rollBackIds, String opKey, String traceId) {
        StringBuilder logBuilder = new StringBuilder();
        try {
            try (TXHandle tx = TX.requiresNew();) {
                QFilter traceIdFilter = new QFilter("traceid", "=", traceId);
                QFilter opFilter = new QFilter("billop", "=", opKey);
                QFilter billIdFilter = new QFilter("createbillid", "in", rollBackIds);
                DynamicObject[] journals = BusinessDataServiceHelper.load("ccm_journaldetail",
                        "id,scheme.id,dimensionvalue,direction,archiveid,amount",
                        new QFilter[] {traceIdFilter, opFilter, billIdFilter});
                logBuilder.append("ccm: to delete journals: ").append(journals.length);
                // This return skips the inner try, so nothing is logged, but the outer finally
                // still releases locks and clears the cache entry.
                if(ObjectUtils.isEmpty(journals)) {
                    return;
                }
                // 按档案汇总流水金额, 用于冲回档案的balance/increasesum/reducesum
                Map<Long, List<DynamicObject>> journalGroupbyArchive =
                        Stream.of(journals).collect(Collectors.groupingBy(journal -> journal.getLong("archiveid")));
                Set<Long> archiveIds = journalGroupbyArchive.keySet();
                logBuilder.append("ccm: updateableArchiveIds: ").append(archiveIds);
                try {
                    DynamicObject[] archives = BusinessDataServiceHelper.load(archiveIds.toArray(new Long[0]),
                            EntityMetadataCache.getDataEntityType("ccm_archive"));
                    for (DynamicObject archive : archives) {
                        if (archive != null) {
                            // Worked example: an archive with balance 1000, increasesum 300 and
                            // reducesum 200 has journals INCREASE 50 and REDUCE 20. It ends with
                            // reducesum 180, increasesum 250 and balance 1000 - 50 + 20 = 970. Any
                            // direction other than "REDUCE" counts as an increase.
                            BigDecimal reduceSum = BigDecimal.ZERO;
                            BigDecimal increaseSum = BigDecimal.ZERO;
                            // Archives are loaded from the map's own keys, so each loaded archive
                            // has a matching group.
                            List<DynamicObject> journalGroup = journalGroupbyArchive.get(archive.getLong("id"));
                            for (DynamicObject journal : journalGroup) {
                                BigDecimal amount = journal.getBigDecimal("amount");
                                if ("REDUCE".equals(journal.getString("direction"))) {
                                    reduceSum = reduceSum.add(amount);
                                } else {
                                    increaseSum = increaseSum.add(amount);
                                }
                            }
                            BigDecimal oldReduceSum = archive.getBigDecimal("reducesum");
                            BigDecimal oldIncreaseSum = archive.getBigDecimal("increasesum");
                            BigDecimal oldBalance = archive.getBigDecimal("balance");
                            archive.set("reducesum", oldReduceSum.subtract(reduceSum));
                            archive.set("increasesum", oldIncreaseSum.subtract(increaseSum));
                            archive.set("balance", oldBalance.subtract(increaseSum).add(reduceSum));
                        }
                    }
                    // Archives are saved before the journals are deleted, and both happen in the
                    // new transaction. On any exception the transaction is marked for rollback and
                    // the exception rethrown, so neither change persists.
                    SaveServiceHelper.update(archives);
                    DeleteServiceHelper.delete("ccm_journaldetail",
                            new QFilter[] {traceIdFilter, opFilter, billIdFilter});
                } catch (Exception ex) {
                    tx.markRollback();
                    throw ex;
                } finally {
                    logger.info(logBuilder.toString());
                }
            }
        } finally {
            // Runs after commit, after rollback and after the early return alike, so a failed
            // rollback still frees the locks taken for this trace.
            String cacheId = CcmCacheUtil.getCacheKey(traceId);
            logger.info("rollbackCreditJournalDetail-cacheId:" + cacheId);
            IAppCache cache = AppCache.get("ccm");
            UpdateCache updateCache = cache.get(cacheId, UpdateCache.class);
            if (updateCache != null) {
                // 释放申请锁
                List<String> successfulLockKeys = updateCache.getSuccessfulLockKeys();
                // The keys are the locks the update recorded as acquired; releasing them lets
                // other updates on the same credit dimensions proceed.
                CreditServiceFactory.doCreateCreditSyncApplyService().releaseApplyUpdate(successfulLockKeys);
                if (cache != null) {
                    cache.remove(cacheId);
                }
            }
        }
    }

    @Override
    public void execUpdateAndReleaseLocks(String cacheKey, Map<String, Object> otherParams) {
        StringBuilder logBuilder = new StringBuilder();
        IAppCache cache = null;
        logBuilder.append("execUpdateAndReleaseLocks-cacheKey:").append(cacheKey);
        try (TXHandle tx = TX.required();) {
            try {
                cache = AppCache.get("ccm");
                UpdateCache updateCache = cache.get(cacheKey, UpdateCache.class);
                if (updateCache != null) {
                    // 执行批量更新
                    if ("delete".equals(updateCache.getOpJournal())) {
                        List<String> journalIdList = updateCache.getJournalIdList();

                        // 删除流水表
                        Set<Long> journalIdSet = new HashSet<>(journalIdList.size());
                        for (String journalId : journalIdList) {
                            journalIdSet.add(Long.parseLong(journalId));
                        }
                        List<SimpleArchiveInfo> archiveInfos = updateCache.getArchiveInfos();


                        // 更新档案
                        List<String> archiveIds = archiveInfos.stream().map(SimpleArchiveInfo::getId).collect(Collectors.toList());
                        Set<Long> archiveIdsSet = new HashSet<>(archiveIds.size());
                        for (String archiveId : archiveIds) {
                            archiveIdsSet.add(Long.parseLong(archiveId));
                        }
                        // Only the three total fields and the id are loaded, because only those
                        // are overwritten.
                        DynamicObject[] dys = BusinessDataServiceHelper.load("ccm_archive", "id,balance,increasesum,reducesum",
                                new QFilter[] {new QFilter("id", "in", archiveIdsSet)});

                        if (dys != null && dys.length > 0) {
                            Arrays.stream(dys).forEach(dy -> {
                                logBuilder.append("ccm: to update archives: before:").append(";id")
                                    .append(dy.getLong("id")).append(";balance").append(dy.getBigDecimal("balance"))
                                    .append(";increasesum").append(dy.getBigDecimal("increasesum")).append(";reducesum")
                                    .append(dy.getBigDecimal("reducesum"));
                                // The archive info whose id string equals the loaded id is
                                // applied, so archive 42 takes the info with id "42". If none
                                // matches, get(0) throws and the whole update rolls back.
                                setArchiveProps(dy,
                                        archiveInfos.stream()
                                                .filter(archiveInfo -> archiveInfo.getId()
                                                        .equals(String.valueOf(dy.getLong("id"))))
                                                .collect(Collectors.toList()).get(0));
                                logBuilder.append("ccm: to update archives: after:").append(";id")
                                        .append(dy.getLong("id")).append(";balance").append(dy.getBigDecimal("balance"))
                                        .append(";increasesum").append(dy.getBigDecimal("increasesum")).append(";reducesum")
                                        .append(dy.getBigDecimal("reducesum"));
                            });
                        }

                        logBuilder.append("ccm: to delete journals: ").append(journalIdSet);
                        logBuilder.append("ccm: updateableArchiveIds: ").append(archiveIdsSet);
                        logBuilder.append("ccm: SimpleArchiveInfo: ").append(archiveInfos);

                        // Journal deletion and archive save share one transaction, so a failure in
                        // either undoes both.
                        DeleteServiceHelper.delete("ccm_journaldetail", new QFilter[] {
                                new QFilter("id", "in", journalIdSet)});
                        SaveServiceHelper.update(dys);
                    }
                    // 释放申请锁
                    List<String> successfulLockKeys = updateCache.getSuccessfulLockKeys();
                    CreditServiceFactory.doCreateCreditSyncApplyService().releaseApplyUpdate(successfulLockKeys);
                }
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            } finally {
                // 释放缓存
                if (cache != null) {
                    cache.remove(cacheKey);
                }
                logger.info(logBuilder.toString());
            }
        }
    }

    /**
     * 获取信控配置信用字段
     * @param entityKey 实体标识
     * @return 信用字段集合
     */
    private Set<String> getCreditEntityConfigField(String entityKey) {
        // 获取实体对应的信控配置
        DynamicObject entityConfig =
                BusinessDataServiceHelper.loadSingleFromCache(entityKey, "ccm_entityconfig");
        // The config is loaded by using the entity key as its primary key; an entity without a
        // config stops the operation with a business exception.
        if (entityConfig == null) throw new KDBizException("None credit setting was found,entityKey=" + entityKey);
        Set<String> selectors = new HashSet<>();
        // 获取信控配置信用字段  --可能存在重复部分
        DynamicObjectCollection selectorEntry = entityConfig.getDynamicObjectCollection("selectors");
        for (DynamicObject selectorRow : selectorEntry) {
            selectors.add(selectorRow.getString("field"));
        }
        selectors.add("billno");
        // The privilege entity gets source-bill fields only under the new credit control
        // parameter. The three sales entities get the row status fields read by getAutoCloseData
        // and getAutoUnCloseData.
        if (CcmAppParamHelper.useNewCreditCtl() && "ccm_achive_privilege".equals(entityKey)) {
            selectors.add("dimensionvalue");
            selectors.add("srcbillentity");
            selectors.add("srcbillno");
            selectors.add("srcbillid");
        } else if ("sm_salorder".equals(entityKey)
                || "sm_delivernotice".equals(entityKey)
                || "sm_returnapply".equals(entityKey)) {
            // 销售订单、发货通知单、退货申请单需要分录行状态字段
            selectors.add("rowclosestatus");// 分录行关闭状态
            selectors.add("rowterminatestatus");// 分录行终止状态
        }

        PluginProxy<ICcmServiceCasePlugin> pluginProxy = PluginProxy.create(null, ICcmServiceCasePlugin.class,
                "SCMC_CCM_SERVICE_BILLGRPBYSCHEME", null);
        // callReplace may yield results from plugins, but only the first returned set is merged.
        List<Set<String>> results = pluginProxy.callReplace(plugin -> plugin.getExtendPropertys(entityKey));
        if (results != null && !results.isEmpty()) {
            selectors.addAll(results.get(0));
        }
        return selectors;
    }

    /**
     * check it's uncloseOperate op.
     * @param operationKey
     * @return
     */
    private boolean isUnCloseOperate(String operationKey) {
        List<String> opList = getUnCloseOperate();
        return opList.contains(operationKey);
    }

    /**
     * get closeOperate ops.
     * @return
     */
    private List<String> getCloseOperate() {
        List<String> opList = new ArrayList<>(1);
        opList.add("rowclose");
        return opList;
    }

    /**
     * get uncloseOperate ops.
     * @return
     */
    private List<String> getUnCloseOperate() {
        List<String> opList = new ArrayList<>(1);
        opList.add("rowunclose");
        return opList;
    }

    /**
     * 更新自动关闭的单据信用信息
     *
     * @param entityKey 实体标识
     * @param billIds 单据ID
     * @param entryIds 分录ID
     * @param operateKey 操作类型
     */
    private void updateBillAutoCloseCredit(String entityKey, Set<Long> billIds, Set<Long> entryIds, String operateKey) {
        // 加载单据数据
        DynamicObject[] billarr = getCreditBillData(entityKey, billIds);
        // Nothing is updated when no bills were loaded.
        if (billarr == null || billarr.length == 0) {
            return;
        }
        List<Long> operateEntryIds;
        // Both selectors also remove the rows they reject from billarr in place, so the update
        // below sees only the chosen rows.
        if (isUnCloseOperate(operateKey)) {
            operateEntryIds = getAutoUnCloseData(entityKey, billarr, entryIds);
        } else {
            operateEntryIds = getAutoCloseData(entityKey, billarr, entryIds);
        }

        if (!operateEntryIds.isEmpty()) {
            Map<String, Object> otherParams = new HashMap<>();
            // isAutoClose tells the update service that the call comes from outbound-driven
            // closing rather than a direct user operation.
            otherParams.put("isAutoClose", true);
            // 更新单据的信用
            CreditServiceFactory.doCreateUpdateService(billarr, operateEntryIds, "billentry", operateKey, otherParams)
                    .invokeMicroService();
            // 释放锁
            execUpdateAndReleaseLocks(CcmCacheUtil.getCacheKey(), null);
            // 反关闭时再执行业务反关闭操作
            if (isUnCloseOperate(operateKey)) {
                // For unclose only, a second update runs with the business unclose operation on
                // the same already trimmed bills, with an empty id list.
                String bizUnCloseOpKey = getBizUnCloseOpKey(entityKey);
                if (StringUtils.isNotBlank(bizUnCloseOpKey)) {
                    CreditServiceFactory
                            .doCreateUpdateService(billarr, new ArrayList<>(0), "billentry", bizUnCloseOpKey, otherParams)
                            .invokeMicroService();
                    // 释放锁
                    execUpdateAndReleaseLocks(CcmCacheUtil.getCacheKey(), null);
                }
            }
        }
    }

    /**
     * Returns "bizunclose" for the three sales entities and null for any other.
     * updateBillAutoCloseCredit is only reached for those three here.
     */
    private String getBizUnCloseOpKey(String entityKey) {
        if ("sm_salorder".equals(entityKey)
                || "sm_delivernotice".equals(entityKey)
                || "sm_returnapply".equals(entityKey)) {
            return "bizunclose";
        }
        // 其它单据无业务反关闭操作
        return null;
    }

    /**
     * Overwrites the totals with the absolute values from the cache (parsed from strings), rather
     * than adding deltas.
     */
    private void setArchiveProps(DynamicObject dy, SimpleArchiveInfo info) {
        dy.set("balance", new BigDecimal(info.getBalance()));
        dy.set("increasesum", new BigDecimal(info.getIncreaseSum()));
        dy.set("reducesum", new BigDecimal(info.getReduceSum()));
    }

    /**
     * 获取需要反关闭更新信用的单据分录行IDs
     *
     * @param entityKey 单据实体标识
     * @param billarr 单据数据信息
     * @param entryIds 分录ID
     * @return 分录行IDs
     */
    private List<Long> getAutoUnCloseData(String entityKey, DynamicObject[] billarr, Set<Long> entryIds) {
        List<Long> closeEntryIdList = new ArrayList<>(2);
        for (DynamicObject bill : billarr) {
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            Iterator<DynamicObject> iterator = entrys.iterator();
            while (iterator.hasNext()) {
                DynamicObject entry = iterator.next();
                long entryId = entry.getLong("id");
                String rowclosestatus = entry.getString("rowclosestatus");// 分录行关闭状态
                String rowterminatestatus = entry.getString("rowterminatestatus");// 分录行终止状态
                boolean orderNormal = entryIds.contains(entryId)
                        && "sm_salorder".equals(entityKey) && "A".equals(rowclosestatus)
                        && !"B".equals(rowterminatestatus);
                boolean elseNormal = entryIds.contains(entryId)
                        && !"sm_salorder".equals(entityKey) && "A".equals(rowclosestatus);
                if (!orderNormal && !elseNormal) {
                    iterator.remove();
                    continue;
                }
                closeEntryIdList.add(entryId);
            }
        }
        return closeEntryIdList;
    }

    /**
     * 获取需要关闭释放信用的单据分录行IDs
     *
     * @param entityKey 单据实体标识
     * @param billarr 单据数据信息
     * @param entryIds 分录ID
     * @return 分录行IDs
     */
    private List<Long> getAutoCloseData(String entityKey, DynamicObject[] billarr, Set<Long> entryIds) {
        List<Long> autocloseList = new ArrayList<>(1);
        for (DynamicObject bill : billarr) {
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            Iterator<DynamicObject> iterator = entrys.iterator();
            while (iterator.hasNext()) {
                DynamicObject entry = iterator.next();
                long entryId = entry.getLong("id");
                String rowclosestatus = entry.getString("rowclosestatus");// 分录行关闭状态
                String rowterminatestatus = entry.getString("rowterminatestatus");// 分录行终止状态
                boolean orderNormal = entryIds.contains(entryId)
                        && "sm_salorder".equals(entityKey) && "B".equals(rowclosestatus)
                        && !"B".equals(rowterminatestatus);
                boolean elseNormal = entryIds.contains(entryId)
                        && !"sm_salorder".equals(entityKey) && "B".equals(rowclosestatus);
                if (!orderNormal && !elseNormal) {
                    iterator.remove();
                    continue;
                }
                autocloseList.add(entryId);
            }
        }
        return autocloseList;
    }

    /**
     * 遍历botp单据关联关系，获取对应的分录行
     *
     * @param loadLinkUpNodes botp单据关联关系
     * @return 单据分录行信息
     */
    private List<BFRowId> getBfRowLst(List<BFRowLinkUpNode> loadLinkUpNodes) {
        List<BFRowId> allChild = new ArrayList<>();
        if (!ObjectUtils.isEmpty(loadLinkUpNodes)) {
            loadLinkUpNodes.forEach(downNode -> {
                List<BFRowId> linkList = new ArrayList<>();
                getUpEntryIds(linkList, downNode);
                allChild.addAll(linkList);
            });
        }
        return allChild;
    }

    /**
     * 获取传入botp单据的上游单据分录行信息
     *
     * @param linkList 关联分录行信息
     * @param downNode botp单据关联关系对象
     */
    private void getUpEntryIds(List<BFRowId> linkList, BFRowLinkUpNode downNode) {
        Map<BFRowId, BFRowLinkUpNode> tNodes = downNode.getSNodes();
        if (tNodes.size() != 0) {
            for (Map.Entry<BFRowId, BFRowLinkUpNode> entry : tNodes.entrySet()) {
                linkList.add(entry.getKey());
                getUpEntryIds(linkList, entry.getValue());
            }
        }
    }

    /**
     * The only way to get an instance, since the constructor is private.
     */
    public static ICreditControlService doCreate() {
        return new CreditControlServiceImpl();
    }

    private CreditControlServiceImpl() {
        super();
    }
}
