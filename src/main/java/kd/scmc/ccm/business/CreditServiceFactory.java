/*
 * Checks and writes credit usage per entry row, recording it in the journal-detail entity
 * (ccm_journaldetail) while reusing the rules in CreditService. The check service evaluates each
 * row's occupation and checks it against the credit archives. The update service first collects
 * lock keys from the rows' existing details and any new occupations, then locks them through
 * CreditSyncApplyService and re-runs the check. If the check passes, it saves the new details and
 * updated archives. It then stores an UpdateCache in the "ccm" AppCache holding the earlier detail
 * ids, the final archive values and the lock keys. On success the locks stay held; on a failed
 * check or a runtime error they are released.
 */
package kd.scmc.ccm.business;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ccm.business.check.CheckResult;
import kd.scmc.ccm.business.helper.LockHelper;
import kd.scmc.ccm.business.pojo.SimpleArchiveInfo;
import kd.scmc.ccm.business.pojo.UpdateCache;
import kd.scmc.ccm.business.service.CreditService;
import kd.scmc.ccm.business.service.CreditService.BillCredit;
import kd.scmc.ccm.business.service.CreditService.Occupation;
import kd.scmc.ccm.common.util.CcmCacheUtil;

/**
 * 新信控服务：按分录行记录流水明细（ccm_journaldetail）的信控校验、信控更新及申请锁服务
 */
public class CreditServiceFactory {

    /**
     * Used only by releaseApplyUpdate to log which keys it frees.
     */
    private static final Log logger = LogFactory.getLog(CreditServiceFactory.class);

    /** 申请锁的等待时间 */
    private static final long APPLY_WAIT_MILLIS = 3000L;

    public static CreditCheckService doCreateCheckService(DynamicObject[] bills, List<Long> entryIds, String entryKey,
                                                          String opKey, Map<String, Object> otherParams) {
        return new CreditCheckService(bills, opKey, otherParams);
    }

    public static CreditUpdateService doCreateUpdateService(DynamicObject[] bills, List<Long> entryIds, String entryKey,
                                                            String opKey, Map<String, Object> otherParams) {
        return new CreditUpdateService(bills, opKey, otherParams);
    }

    public static CreditSyncApplyService doCreateCreditSyncApplyService() {
        return new CreditSyncApplyService();
    }

    /**
     * 信控校验服务：对传入单据（已按操作分录裁剪）的各分录行校验额度
     */
    public static class CreditCheckService {

        /**
         * Each service builds its own engine; the engine's lookups go through the platform's
         * cached loads.
         */
        protected final CreditService engine = new CreditService();
        protected final DynamicObject[] bills;
        protected final String opKey;
        protected final Map<String, Object> otherParams;

        CreditCheckService(DynamicObject[] bills, String opKey, Map<String, Object> otherParams) {
            this.bills = bills;
            this.opKey = opKey;
            // A null map becomes an empty one so the update service can call
            // otherParams.get("isAutoClose") without a null check.
            this.otherParams = otherParams == null ? new HashMap<>(0) : otherParams;
        }

        /**
         * @return 每张单据的校验结果 {message, success, billno, messageType}，不受信控的操作为空
         */
        public List<Map<String, Object>> invokeMicroService() {
            // A null type means the bill strategy does not list this operation, so the caller gets
            // an empty list rather than a result for each bill.
            String opType = operationType();
            if (opType == null) {
                return new ArrayList<>();
            }
            // byRow is true, so each row gets its own occupation and the bill's existing holding
            // is read from ccm_journaldetail. For increase and close types isCheckType is false,
            // so only bills whose occupation could not be computed fail.
            return toMaps(engine.checkCredits(engine.evaluate(bills, true, null), CreditService.JOURNAL_DETAIL,
                    engine.isCheckType(opType)));
        }

        protected String operationType() {
            // The first bill's entity decides the type for the whole array; an empty or null array
            // yields null.
            return bills == null || bills.length == 0 ? null
                    : engine.getOperationType(bills[0].getDataEntityType().getName(), opKey);
        }

        @SuppressWarnings("unchecked")
        protected static List<Map<String, Object>> toMaps(List<CheckResult> results) {
            // fastjson converts each CheckResult through its getters, giving maps keyed success,
            // message, billno and messageType.
            return (List<Map<String, Object>>) JSON.toJSON(results);
        }
    }

    /**
     * 信控更新服务：占用类操作（校验通过后，自动关闭时不校验）记录新的流水明细并更新档案，释放类操作只冲回；
     * 被操作分录行原有的流水明细及档案的最终值放入更新缓存，由execUpdateAndReleaseLocks提交
     */
    public static class CreditUpdateService extends CreditCheckService {

        CreditUpdateService(DynamicObject[] bills, String opKey, Map<String, Object> otherParams) {
            super(bills, opKey, otherParams);
        }

        @Override
        public List<Map<String, Object>> invokeMicroService() {
            String opType = operationType();
            // With a null type both flags are false, and the call falls through to the check path,
            // which returns an empty list.
            boolean occupy = engine.isOccupyType(opType);
            boolean release = engine.isReleaseType(opType);
            if (!occupy && !release) {
                return super.invokeMicroService();
            }
            // Occupations are computed before locking so their scheme and dimension pairs can join
            // the lock keys.
            List<BillCredit> credits = engine.evaluate(bills, true, null);
            List<DynamicObject> earlier = new ArrayList<>();
            Set<String> lockKeys = new LinkedHashSet<>();
            for (BillCredit credit : credits) {
                List<Long> entryIds = new ArrayList<>();
                String entryKey = engine.getAmountEntryKey(credit.bill.getDataEntityType().getName());
                // Collects the id of every row now in the bill's amount entry, so that entry's
                // existing details are reversed for all of its rows.
                credit.bill.getDynamicObjectCollection(entryKey).forEach(row -> entryIds.add(row.getLong("id")));
                DynamicObject[] details = BusinessDataServiceHelper.load(CreditService.JOURNAL_DETAIL,
                        "id,scheme,dimensionvalue,direction,archiveid,amount",
                        CreditService.billJournalFilters(CreditService.JOURNAL_DETAIL, credit.bill, entryIds, null));
                for (DynamicObject detail : details) {
                    earlier.add(detail);
                    // Key format is "schemeId:dimensionvalue", for example scheme 1001 and value
                    // 88 give "1001:88". The LinkedHashSet keeps one key per pair, however many
                    // rows share it.
                    lockKeys.add(detail.getLong("scheme.id") + ":" + detail.getString("dimensionvalue"));
                }
                if (occupy) {
                    // Release operations lock only the pairs of existing details because they add
                    // no new occupation.
                    credit.occupations.forEach(o -> lockKeys.add(o.scheme.getPkValue() + ":" + o.dimensionValue));
                }
            }
            CreditSyncApplyService applyService = doCreateCreditSyncApplyService();
            // If any key cannot be taken, applyUpdate throws after freeing the ones it got, so
            // nothing below runs and nothing is held.
            List<String> successfulLockKeys = applyService.applyUpdate(lockKeys);
            try {
                // When isAutoClose is Boolean.TRUE, doCheck is false and only evaluation errors
                // can fail a bill. Release types never check the quota.
                boolean doCheck = occupy && !Boolean.TRUE.equals(otherParams.get("isAutoClose"));
                List<CheckResult> results = engine.checkCredits(credits, CreditService.JOURNAL_DETAIL, doCheck);
                // One failing bill rejects the whole batch: the locks are freed and nothing is
                // written.
                if (results.stream().anyMatch(r -> !r.isSuccess())) {
                    applyService.releaseApplyUpdate(successfulLockKeys);
                    return toMaps(results);
                }
                Map<Long, DynamicObject> archives = new HashMap<>();
                List<DynamicObject> newDetails = new ArrayList<>();
                for (BillCredit credit : credits) {
                    for (Occupation occupation : credit.occupations) {
                        // For release types this adds nothing, so newDetails stays empty and
                        // archives receives only the reversals applied below.
                        if (occupy) {
                            CreditService.applyOccupation(occupation, CreditService.REDUCE, archives);
                            newDetails.add(CreditService.newJournal(CreditService.JOURNAL_DETAIL, credit.bill, occupation,
                                    CreditService.REDUCE, opKey));
                        }
                    }
                }
                SaveServiceHelper.save(newDetails.toArray(new DynamicObject[0]));
                // At this point the saved archives include only the new occupations. The reversal
                // of earlier details follows the save and changes the same in-memory objects, so
                // it reaches only the cache entry.
                SaveServiceHelper.update(archives.values().toArray(new DynamicObject[0]));
                CreditService.reverseJournals(earlier.toArray(new DynamicObject[0]), archives);
                // On success the locks are not released here; their keys travel in the cache entry
                // together with the ids of earlier details to delete.
                AppCache.get("ccm").put(CcmCacheUtil.getCacheKey(), updateCache(earlier, archives, successfulLockKeys));
                return toMaps(results);
            } catch (RuntimeException e) {
                // Any runtime failure after locking frees the locks before the exception is
                // rethrown.
                applyService.releaseApplyUpdate(successfulLockKeys);
                throw e;
            }
        }

        private static UpdateCache updateCache(List<DynamicObject> earlier, Map<Long, DynamicObject> archives,
                                               List<String> lockKeys) {
            List<String> journalIds = new ArrayList<>(earlier.size());
            earlier.forEach(detail -> journalIds.add(String.valueOf(detail.getPkValue())));
            List<SimpleArchiveInfo> archiveInfos = new ArrayList<>(archives.size());
            for (DynamicObject archive : archives.values()) {
                SimpleArchiveInfo info = new SimpleArchiveInfo();
                info.setId(String.valueOf(archive.getPkValue()));
                // toPlainString keeps amounts out of exponent form, for example 1E+3 becomes
                // "1000".
                info.setBalance(archive.getBigDecimal("balance").toPlainString());
                info.setIncreaseSum(archive.getBigDecimal("increasesum").toPlainString());
                info.setReduceSum(archive.getBigDecimal("reducesum").toPlainString());
                archiveInfos.add(info);
            }
            UpdateCache cache = new UpdateCache();
            // Marks the listed earlier detail ids for deletion when the entry is committed.
            cache.setOpJournal("delete");
            cache.setJournalIdList(journalIds);
            cache.setArchiveInfos(archiveInfos);
            cache.setSuccessfulLockKeys(lockKeys);
            return cache;
        }
    }

    /**
     * 申请锁服务：信控更新期间按“方案ID:维度值”锁定信用档案
     */
    public static class CreditSyncApplyService {

        /**
         * 全部加锁，或释放已加的锁后抛出异常
         * @return 加锁成功的锁标识
         */
        public List<String> applyUpdate(Collection<String> lockKeys) {
            // Sorted keys make concurrent callers take shared keys in the same order.
            List<DLock> locks = LockHelper.createDLocks(lockKeys, true);
            LockHelper.tryDLocks(locks, APPLY_WAIT_MILLIS);
            // Returns the keys in the caller's order. Release rebuilds a sorted lock list from
            // them, so the order does not matter there.
            return new ArrayList<>(lockKeys);
        }

        public void releaseApplyUpdate(List<String> lockKeys) {
            // A null list releases nothing and logs nothing.
            if (lockKeys != null) {
                logger.info("releaseApplyUpdate: " + lockKeys);
                LockHelper.unDLocks(LockHelper.createDLocks(lockKeys, true));
            }
        }
    }
}
