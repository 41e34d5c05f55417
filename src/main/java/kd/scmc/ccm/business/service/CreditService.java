/*
 * Applies the credit rules shared by both credit flows. A bill strategy maps operate keys to
 * reduce, increase, check, close or unclose. Schemes open to the bill's organization and currency
 * yield occupations, bill totals or row amounts converted to scheme currency, for each scheme with
 * a current archive. checkCredits tests each occupation against archive balance plus the bill's
 * existing holding, minus what earlier bills in the same call took. The private write then
 * reverses old journals and records new ones in ccm_journal, adjusting archives in memory through
 * one shared map before saving. The query methods sum journals or report archive figures.
 */
package kd.scmc.ccm.business.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ccm.business.balance.QueryBalanceResult;
import kd.scmc.ccm.business.check.CheckResult;
import kd.scmc.ccm.common.helper.CurrencyHelper;
import kd.scmc.ccm.common.util.DateUtils;

/**
 * 信用控制引擎：单据信控规则（单据策略、信控方案、信用档案、占用金额、额度校验、流水读写），
 * 以及按信用流水（ccm_journal）处理的信控服务。按流水明细（ccm_journaldetail）处理的新信控服务复用这些规则。
 */
public class CreditService {

    public static final String JOURNAL = "ccm_journal";
    public static final String JOURNAL_DETAIL = "ccm_journaldetail";
    /**
     * Direction values stored on journals; netAmount and applyToArchive treat any direction other
     * than REDUCE as an increase.
     */
    public static final String REDUCE = "REDUCE";
    public static final String INCREASE = "INCREASE";

    /**
     * The strategy holds one comma-separated list of operate keys for each type, in the field
     * named type + "ops", for example "reduceops".
     */
    public static final String OP_REDUCE = "reduce";
    public static final String OP_INCREASE = "increase";
    public static final String OP_CHECK = "check";
    public static final String OP_CLOSE = "close";
    public static final String OP_UNCLOSE = "unclose";

    private static final String PROJECT = "scmc-ccm-business";
    /**
     * Prefix for the per-bill keys returned by updateAndReturnLock.
     */
    private static final String LOCK_KEY_PREFIX = "CCM:CREDIT:UPDATE:";
    /**
     * Cache keys are this prefix plus a bill id, or plus the request trace id.
     */
    private static final String DELETE_JOURNAL_PREFIX = "deletejournal_";

    /**
     * 单据在一个信控方案下的信用占用
     */
    public static class Occupation {
        /**
         * The scheme and archive objects are shared with other occupations computed in the same
         * getOccupations call.
         */
        public DynamicObject scheme;
        public DynamicObject archive;
        public String dimensionValue;
        public String roleType;
        /** 分录行ID，按单据汇总时为0 */
        public long entryId;
        public BigDecimal amount;
    }

    /**
     * 一张单据的信用占用及其校验结果
     */
    public static class BillCredit {
        public DynamicObject bill;
        /**
         * Stays empty when evaluation throws, with error set instead.
         */
        public List<Occupation> occupations = new ArrayList<>();
        /** 无法计算占用时的原因 */
        public String error;
        /**
         * Filled by checkCredits; write reads it to skip failed bills.
         */
        public CheckResult result;
    }

    public List<CheckResult> check(DynamicObject[] bills, String operateKey) {
        String opType = getOperationType(entityKey(bills), operateKey);
        if (opType == null) {
            return new ArrayList<>();
        }
        // Bill-level evaluation (byRow false), checked against the bill's ccm_journal holdings.
        return checkCredits(evaluate(bills, false, null), JOURNAL, isCheckType(opType));
    }

    /**
     * 占用类操作校验通过后先冲回单据原有流水再占用，释放类操作冲回单据原有流水，校验类操作只校验
     */
    public List<CheckResult> update(DynamicObject[] bills, String operateKey) {
        return update(bills, operateKey, null);
    }

    /**
     * 同update，但单据原有流水冲回后保留，其ID缓存在deletejournal_单据ID与deletejournal_traceId下，
     * 待提交（execUpdateAndReleaseLocks）时删除或回滚（rollbackCreditJournal）时恢复
     * @return {checkResults:校验结果, lockKeys:每张单据的锁标识}
     */
    public Map<String, List> updateAndReturnLock(DynamicObject[] bills, String operateKey) {
        Map<Object, List<Long>> keptJournals = new HashMap<>();
        // keptJournals receives, for each successful bill, the ids of its reversed journals, which
        // are kept rather than deleted.
        List<CheckResult> checkResults = update(bills, operateKey, keptJournals);
        IAppCache cache = AppCache.get("ccm");
        List<Long> allKept = new ArrayList<>();
        List<String> lockKeys = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            // One key per bill, whether it passed or not.
            lockKeys.add(LOCK_KEY_PREFIX + bill.getPkValue());
            List<Long> kept = keptJournals.get(bill.getPkValue());
            if (kept == null || kept.isEmpty()) {
                // Clears any stale entry for a bill that kept no journals in this call.
                cache.remove(DELETE_JOURNAL_PREFIX + bill.getPkValue());
            } else {
                cache.put(DELETE_JOURNAL_PREFIX + bill.getPkValue(), joinIds(kept));
                allKept.addAll(kept);
            }
        }
        if (!allKept.isEmpty()) {
            // The trace-id entry holds the ids kept for all bills in this call, comma-joined.
            cache.put(DELETE_JOURNAL_PREFIX + RequestContext.get().getTraceId(), joinIds(allKept));
        }
        Map<String, List> result = new HashMap<>(2);
        result.put("checkResults", checkResults);
        result.put("lockKeys", lockKeys);
        return result;
    }

    /**
     * 按单据金额记减少流水，不校验、不冲回原有流水
     */
    public List<CheckResult> reduceBalance(DynamicObject[] bills, String operateKey) {
        // Arguments: no check, no take-back, write REDUCE, all schemes, delete rather than keep.
        return write(bills, operateKey, false, false, REDUCE, null, null);
    }

    /**
     * 按单据金额记增加流水，不校验、不冲回原有流水
     */
    public List<CheckResult> increaseBalance(DynamicObject[] bills, String operateKey) {
        return write(bills, operateKey, false, false, INCREASE, null, null);
    }

    /**
     * 冲回单据原有流水后不校验重新占用
     */
    public List<CheckResult> rebuildJournal(DynamicObject[] bills, String operateKey) {
        // Take-back without a check, then write REDUCE for every scheme that has an archive.
        return write(bills, operateKey, false, true, REDUCE, null, null);
    }

    /**
     * 同rebuildJournal；参数schemeids给出时只重建这些方案的流水
     */
    public List<CheckResult> rebuildJournals(DynamicObject[] bills, String operateKey, Map<String, Object> parameters) {
        // schemeids must be a Collection if present, otherwise the cast throws ClassCastException.
        // The same ids limit both evaluation and the take-back filter.
        Collection<?> schemeIds = parameters == null ? null : (Collection<?>) parameters.get("schemeids");
        return write(bills, operateKey, false, true, REDUCE, schemeIds, null);
    }

    public List<QueryBalanceResult> queryBalance(DynamicObject bill) {
        List<QueryBalanceResult> results = new ArrayList<>();
        // Bill level, so one result per scheme that has a current archive.
        for (Occupation occupation : getOccupations(bill, false, null)) {
            results.add(toBalanceResult(occupation.scheme, occupation.dimensionValue, occupation.archive, occupation.amount));
        }
        return results;
    }

    public List<QueryBalanceResult> queryBalancebyScheme(Long schemeId, Collection<String> dimensionValues) {
        List<QueryBalanceResult> results = new ArrayList<>();
        // An unknown scheme id skips every archive lookup and returns an empty list.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "ccm_scheme");
        for (String dimensionValue : dimensionValues) {
            DynamicObject archive = scheme == null ? null : getArchive(schemeId, dimensionValue);
            if (archive != null) {
                results.add(toBalanceResult(scheme, dimensionValue, archive, null));
            }
        }
        return results;
    }

    public List<Map<String, Object>> queryAmountSum(String roleType, List<String> values) {
        // These three sums differ only by the journal quotatype they match.
        return sumJournals(roleType, values, "amount");
    }

    public List<Map<String, Object>> queryDaySum(String roleType, List<String> values) {
        return sumJournals(roleType, values, "day");
    }

    public List<Map<String, Object>> queryOverdueAmt(String roleType, List<String> values) {
        return sumJournals(roleType, values, "overdueamt");
    }

    /**
     * @return 单据注册的信控字段 {field, type}
     */
    public DynamicObjectCollection getSelectors(String entityKey) {
        // Looks up the registration with the entity key as its primary key.
        DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache(entityKey, "ccm_entityconfig");
        if (config == null) {
            throw new KDBizException(ResManager.loadKDString("单据“{0}”未注册信用控制。", "CreditService_0", PROJECT,
                    new Object[] {entityKey}));
        }
        return config.getDynamicObjectCollection("selectors");
    }

    /**
     * @return 单据注册的某类信控字段，未注册该类时为null
     */
    public String getSelectorField(String entityKey, String type) {
        // The first selector of a matching type wins.
        for (DynamicObject selector : getSelectors(entityKey)) {
            if (type.equals(selector.getString("type"))) {
                return selector.getString("field");
            }
        }
        return null;
    }

    /**
     * @return 金额字段所在分录的标识
     */
    public String getAmountEntryKey(String entityKey) {
        // For an amount field such as "billentry.amount" this gives "billentry".
        return entryKeyOf(getSelectorField(entityKey, "amount"));
    }

    /**
     * @return 单据启用的单据策略，没有时为null
     */
    public DynamicObject getStrategy(String entityKey) {
        // Only a strategy with status "C" counts.
        return BusinessDataServiceHelper.loadSingleFromCache("ccm_billstrategy", "entityid,status",
                new QFilter[] {new QFilter("entityid", "=", entityKey), new QFilter("status", "=", "C")});
    }

    /**
     * 按单据策略区分操作
     * @return reduce、increase、check、close、unclose，不受信控的操作为null
     */
    public String getOperationType(String entityKey, String operateKey) {
        DynamicObject strategy = getStrategy(entityKey);
        if (strategy == null) {
            return null;
        }
        // The order decides the result when one operate key appears in several lists: reduce wins
        // over increase, and so on.
        String[] opTypes = {OP_REDUCE, OP_INCREASE, OP_CHECK, OP_CLOSE, OP_UNCLOSE};
        for (String opType : opTypes) {
            String ops = strategy.getString(opType + "ops");
            // Each comma-separated entry must equal operateKey exactly.
            if (ops != null && Arrays.asList(ops.split(",")).contains(operateKey)) {
                return opType;
            }
        }
        return null;
    }

    /**
     * @return 该类操作是否需要校验额度
     */
    public boolean isCheckType(String opType) {
        // reduce, unclose and check are checked; increase and close are not.
        return isOccupyType(opType) || OP_CHECK.equals(opType);
    }

    /**
     * @return 该类操作是否占用额度
     */
    public boolean isOccupyType(String opType) {
        // reduce and unclose take quota.
        return OP_REDUCE.equals(opType) || OP_UNCLOSE.equals(opType);
    }

    /**
     * @return 该类操作是否释放额度
     */
    public boolean isReleaseType(String opType) {
        // increase and close give quota back; check is neither occupy nor release.
        return OP_INCREASE.equals(opType) || OP_CLOSE.equals(opType);
    }

    /**
     * 已审核、已启用，适用组织包含该组织，单币种控制时币种相同的信控方案
     * @param currencyId 为null时不按币种过滤
     */
    public DynamicObject[] getSchemes(Object orgId, Object currencyId) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", "1"));
        // A scheme applies when its scope is GLOBAL or its org entry lists the organization.
        filters.add(new QFilter("orgscope", "=", "GLOBAL").or(new QFilter("orgentry.org", "=", orgId)));
        if (currencyId != null) {
            // With a currency, single-currency schemes qualify only in that same currency;
            // multi-currency schemes always qualify.
            filters.add(new QFilter("singlecurcontrol", "=", false).or(new QFilter("currency", "=", currencyId)));
        }
        return BusinessDataServiceHelper.load("ccm_scheme", "id,number,name,dimension,currency,exratetable,singlecurcontrol",
                filters.toArray(new QFilter[0]));
    }

    /**
     * 方案与维度值当天有效的正常信用档案，结束日期最晚、ID最大者优先
     * @return 没有时为null
     */
    public DynamicObject getArchive(Object schemeId, String dimensionValue) {
        // Loads every normal archive for the pair, then picks one in memory.
        DynamicObject[] archives = BusinessDataServiceHelper.load("ccm_archive", "id,quota,balance,begindate,enddate",
                new QFilter[] {new QFilter("scheme", "=", schemeId), new QFilter("dimensionvalue", "=", dimensionValue),
                        new QFilter("archivetype", "=", "normal")});
        Date now = new Date();
        DynamicObject latest = null;
        for (DynamicObject archive : archives) {
            Date begin = archive.getDate("begindate");
            Date end = archive.getDate("enddate");
            // Valid from the start of the begin day through the end of the end day; an archive
            // missing either date is skipped.
            if (begin == null || end == null || now.before(DateUtils.getStartOfDay(begin))
                    || now.after(DateUtils.getEndOfDay(end))) {
                continue;
            }
            // For example, archives ending on the 31st with ids 5 and 7 and one ending on the
            // 30th: id 7 wins.
            if (latest == null || end.after(latest.getDate("enddate"))
                    || end.equals(latest.getDate("enddate")) && archive.getLong("id") > latest.getLong("id")) {
                latest = archive;
            }
        }
        return latest;
    }

    /**
     * 单据在各适用方案下的占用金额（折算为方案币种并按其精度四舍五入）
     * @param byRow 是否按分录行计算
     * @param schemeIds 只计算这些方案，为null时不限
     */
    public List<Occupation> getOccupations(DynamicObject bill, boolean byRow, Collection<?> schemeIds) {
        String entityKey = bill.getDataEntityType().getName();
        Map<String, String> fields = new HashMap<>();
        for (DynamicObject selector : getSelectors(entityKey)) {
            // When a type is registered twice, the first field is used.
            fields.putIfAbsent(selector.getString("type"), selector.getString("field"));
        }
        String amountField = fields.get("amount");
        String entryKey = entryKeyOf(amountField);
        // "billentry.amount" yields entry key "billentry" and row property "amount".
        String amountProp = amountField.substring(entryKey.length() + 1);
        // Reference fields give their primary key; plain values pass through unchanged.
        Object currencyId = pkOf(bill.get(fields.get("currency")));
        List<String> wantedSchemeIds = schemeIds == null ? null : toStrings(schemeIds);
        List<Occupation> occupations = new ArrayList<>();
        for (DynamicObject scheme : getSchemes(pkOf(bill.get(fields.get("org"))), currencyId)) {
            // Scheme ids are compared as strings, so Long 5 and "5" match.
            if (wantedSchemeIds != null && !wantedSchemeIds.contains(String.valueOf(scheme.getPkValue()))) {
                continue;
            }
            String roleType = scheme.getString("dimension.roletype");
            // Uses the selector whose type equals the scheme's role type. Without such a field, or
            // with an empty value, the scheme gets no archive and is skipped.
            Object role = roleType == null || fields.get(roleType) == null ? null : pkOf(bill.get(fields.get(roleType)));
            DynamicObject archive = role == null ? null : getArchive(scheme.getPkValue(), String.valueOf(role));
            if (archive == null) {
                continue;
            }
            // Rate from the bill currency to the scheme currency in the scheme's rate table, for
            // today's date.
            BigDecimal rate = CurrencyHelper.getExChangeRate((Long) currencyId, (Long) pkOf(scheme.get("currency")),
                    (Long) pkOf(scheme.get("exratetable")), new Date());
            if (rate == null) {
                // Thrown as a KDBizException, so evaluate records it as the bill's error instead
                // of failing the whole batch.
                throw new KDBizException(ResManager.loadKDString("信控方案“{0}”未取到币种“{1}”到“{2}”的汇率。", "CreditService_1",
                        PROJECT, new Object[] {scheme.getString("number"), currencyId, pkOf(scheme.get("currency"))}));
            }
            int precision = scheme.getInt("currency.amtprecision");
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                // Row mode rounds each row, bill mode rounds the sum. With rate 1, precision 2 and
                // two rows of 0.005, rows give 0.01 each (0.02 in total), while the bill gives
                // 0.01.
                if (byRow) {
                    occupations.add(occupation(scheme, archive, String.valueOf(role), roleType, row.getLong("id"),
                            row.getBigDecimal(amountProp).multiply(rate).setScale(precision, RoundingMode.HALF_UP)));
                } else {
                    total = total.add(row.getBigDecimal(amountProp));
                }
            }
            if (!byRow) {
                // Entry id 0 marks a bill-level occupation.
                occupations.add(occupation(scheme, archive, String.valueOf(role), roleType, 0L,
                        total.multiply(rate).setScale(precision, RoundingMode.HALF_UP)));
            }
        }
        return occupations;
    }

    /**
     * 计算各单据的占用，无法计算的单据记录原因
     */
    public List<BillCredit> evaluate(DynamicObject[] bills, boolean byRow, Collection<?> schemeIds) {
        List<BillCredit> credits = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            BillCredit credit = new BillCredit();
            credit.bill = bill;
            try {
                credit.occupations = getOccupations(bill, byRow, schemeIds);
            } catch (KDBizException e) {
                credit.error = e.getMessage();
            }
            credits.add(credit);
        }
        return credits;
    }

    /**
     * 占用金额不得超过档案余额加本单已占用的金额，同一次调用中前面单据的占用一并扣减
     * @param journalEntity 本单已占用金额所在的流水（ccm_journal或ccm_journaldetail）
     * @param doCheck 为false时只有无法计算占用的单据失败
     * @return 每张单据一个结果
     */
    public List<CheckResult> checkCredits(List<BillCredit> credits, String journalEntity, boolean doCheck) {
        // pending holds, per archive id, the net quota already taken by earlier passing bills in
        // this call.
        Map<Long, BigDecimal> pending = new HashMap<>();
        List<CheckResult> results = new ArrayList<>(credits.size());
        for (BillCredit credit : credits) {
            List<String> errors = new ArrayList<>();
            Map<Long, BigDecimal> deltas = new HashMap<>();
            if (credit.error != null) {
                errors.add(credit.error);
            } else if (doCheck) {
                Map<Long, List<Occupation>> byArchive = credit.occupations.stream().collect(
                        Collectors.groupingBy(o -> o.archive.getLong("id"), LinkedHashMap::new, Collectors.toList()));
                for (Map.Entry<Long, List<Occupation>> entry : byArchive.entrySet()) {
                    Occupation first = entry.getValue().get(0);
                    BigDecimal amount = entry.getValue().stream().map(o -> o.amount).reduce(BigDecimal.ZERO, BigDecimal::add);
                    // A bill-level group has entry id 0 and passes null, so all of the bill's
                    // journals for this archive count.
                    List<Long> entryIds = first.entryId == 0L ? null
                            : entry.getValue().stream().map(o -> o.entryId).collect(Collectors.toList());
                    // own is what this bill already holds in the journal entity for this archive,
                    // reduce minus increase.
                    BigDecimal own = netAmount(BusinessDataServiceHelper.load(journalEntity, "direction,amount",
                            billJournalFilters(journalEntity, credit.bill, entryIds, entry.getKey())));
                    DynamicObject archive = BusinessDataServiceHelper.loadSingleFromCache(entry.getKey(), "ccm_archive");
                    // For example, balance 100, own 30 and pending 20 give available 110; an
                    // amount of 120 fails and 110 passes.
                    BigDecimal available = archive.getBigDecimal("balance").add(own)
                            .subtract(pending.getOrDefault(entry.getKey(), BigDecimal.ZERO));
                    if (amount.compareTo(available) > 0) {
                        errors.add(ResManager.loadKDString("信控方案“{0}”维度值“{1}”的可用余额为{2}，本次占用{3}，超出信用额度。",
                                "CreditService_2", PROJECT, new Object[] {first.scheme.getString("name"), first.dimensionValue,
                                        available.toPlainString(), amount.toPlainString()}));
                    }
                    // Only the change beyond the bill's existing holding affects later bills: an
                    // amount of 110 with own 30 adds 80.
                    deltas.put(entry.getKey(), amount.subtract(own));
                }
            }
            if (errors.isEmpty()) {
                // A failed bill consumes nothing, so later bills see the quota it would have
                // taken.
                deltas.forEach((archiveId, delta) -> pending.merge(archiveId, delta, BigDecimal::add));
            }
            credit.result = new CheckResult();
            credit.result.setBillno(credit.bill.getString("billno"));
            credit.result.setSuccess(errors.isEmpty());
            credit.result.setMessageType(errors.isEmpty() ? "success" : "error");
            credit.result.setMessage(String.join(";", errors));
            results.add(credit.result);
        }
        return results;
    }

    /**
     * 流水金额记入（amount为负时冲回）档案的累计减少或累计增加，并重算余额
     */
    public static void applyToArchive(DynamicObject archive, String direction, BigDecimal amount) {
        // REDUCE changes reducesum; any other direction changes increasesum.
        String sumProp = REDUCE.equals(direction) ? "reducesum" : "increasesum";
        archive.set(sumProp, archive.getBigDecimal(sumProp).add(amount));
        // balance = quota + increasesum - reducesum. For example, quota 1000, increasesum 200 and
        // reducesum 300 plus a reduce of 50 give reducesum 350 and balance 850.
        archive.set("balance", archive.getBigDecimal("quota").add(archive.getBigDecimal("increasesum"))
                .subtract(archive.getBigDecimal("reducesum")));
    }

    /**
     * 在已加载的档案上冲回流水的金额
     * @param archives 档案ID到档案，缺少的档案在此加载
     */
    public static void reverseJournals(DynamicObject[] journals, Map<Long, DynamicObject> archives) {
        for (DynamicObject journal : journals) {
            // The map makes repeated journals on one archive adjust the same object; a journal
            // whose archive cannot be loaded is skipped.
            DynamicObject archive = loadArchive(archives, journal.getLong("archiveid"));
            if (archive != null) {
                applyToArchive(archive, journal.getString("direction"), journal.getBigDecimal("amount").negate());
            }
        }
    }

    /**
     * 在已加载的档案上记入占用的金额
     */
    public static void applyOccupation(Occupation occupation, String direction, Map<Long, DynamicObject> archives) {
        // The occupation's archive object only provides the id; changes go to the map's copy so
        // they combine with any reversals.
        applyToArchive(loadArchive(archives, occupation.archive.getLong("id")), direction, occupation.amount);
    }

    /**
     * 新建一条流水（ccm_journal）或流水明细（ccm_journaldetail）
     */
    public static DynamicObject newJournal(String journalEntity, DynamicObject bill, Occupation occupation,
                                           String direction, String operateKey) {
        String entityKey = bill.getDataEntityType().getName();
        DynamicObject journal = BusinessDataServiceHelper.newDynamicObject(journalEntity);
        journal.set("scheme", occupation.scheme);
        journal.set("archiveid", occupation.archive.getLong("id"));
        journal.set("dimensionvalue", occupation.dimensionValue);
        // role0 and roletype0 are what sumJournals filters on.
        journal.set("role0", occupation.dimensionValue);
        journal.set("roletype0", occupation.roleType);
        journal.set("direction", direction);
        journal.set("amount", occupation.amount);
        // Journals written here always have quotatype "amount", so they count only in
        // queryAmountSum.
        journal.set("quotatype", "amount");
        journal.set("billid", bill.getPkValue());
        journal.set("billno", bill.getString("billno"));
        journal.set("traceid", RequestContext.get().getTraceId());
        // The two entities store the operation and the origin under different field names.
        if (JOURNAL.equals(journalEntity)) {
            journal.set("op", operateKey);
            journal.set("action", "UPDATE");
            journal.set("org", occupation.scheme.get("mainorg"));
            journal.set("dimension", occupation.scheme.get("dimension"));
            journal.set("entitykey", entityKey);
            journal.set("mainentitykey", entityKey);
            journal.set("mainbillid", bill.getPkValue());
        } else {
            journal.set("billop", operateKey);
            journal.set("entityid", entityKey);
            journal.set("createentitykey", entityKey);
            journal.set("createbillid", bill.getPkValue());
            // 0 for bill-level occupations.
            journal.set("createentryid", occupation.entryId);
        }
        return journal;
    }

    /**
     * 单据（或其部分分录行）的流水的过滤条件
     * @param entryIds 分录行ID，为null时不按行过滤（流水只按单据记录）
     * @param archiveId 档案ID，为null时不按档案过滤
     */
    public static QFilter[] billJournalFilters(String journalEntity, DynamicObject bill, Collection<Long> entryIds,
                                               Long archiveId) {
        boolean isDetail = JOURNAL_DETAIL.equals(journalEntity);
        List<QFilter> filters = new ArrayList<>(4);
        // Detail rows are matched on their creating bill, journals on their main bill.
        filters.add(new QFilter(isDetail ? "createentitykey" : "mainentitykey", "=", bill.getDataEntityType().getName()));
        filters.add(new QFilter(isDetail ? "createbillid" : "mainbillid", "=", bill.getPkValue()));
        // Row filtering applies only to journal details; for ccm_journal entryIds is ignored.
        if (isDetail && entryIds != null) {
            filters.add(new QFilter("createentryid", "in", entryIds));
        }
        if (archiveId != null) {
            filters.add(new QFilter("archiveid", "=", archiveId));
        }
        return filters.toArray(new QFilter[0]);
    }

    private List<CheckResult> update(DynamicObject[] bills, String operateKey, Map<Object, List<Long>> keptJournals) {
        String opType = getOperationType(entityKey(bills), operateKey);
        if (opType == null) {
            return new ArrayList<>();
        }
        boolean occupy = isOccupyType(opType);
        boolean release = isReleaseType(opType);
        // For occupy types: check, take back and write REDUCE. For release types: no check, take
        // back and write nothing. For check types: check only, with nothing reversed or written.
        return write(bills, operateKey, !release, occupy || release, occupy ? REDUCE : null, null, keptJournals);
    }

    /**
     * 按单据写流水：校验通过的单据先冲回原有流水（takeBack），再按direction记新流水
     * @param keptJournals 不为null时冲回的流水保留，按单据ID记下其ID；为null时删除
     */
    private List<CheckResult> write(DynamicObject[] bills, String operateKey, boolean doCheck, boolean takeBack,
                                    String direction, Collection<?> schemeIds, Map<Object, List<Long>> keptJournals) {
        // An empty array returns before any save is attempted.
        if (bills.length == 0) {
            return new ArrayList<>();
        }
        // Bill-level occupations, limited to schemeIds when given.
        List<BillCredit> credits = evaluate(bills, false, schemeIds);
        List<CheckResult> results = checkCredits(credits, JOURNAL, doCheck);
        Map<Long, DynamicObject> archives = new HashMap<>();
        List<DynamicObject> newJournals = new ArrayList<>();
        List<Long> deleteIds = new ArrayList<>();
        for (BillCredit credit : credits) {
            // Failed bills keep their old journals, and their archives stay untouched.
            if (!credit.result.isSuccess()) {
                continue;
            }
            if (takeBack) {
                List<QFilter> filters = new ArrayList<>(Arrays.asList(billJournalFilters(JOURNAL, credit.bill, null, null)));
                // With schemeIds, only journals of those schemes are reversed, matching the
                // schemes evaluated above.
                if (schemeIds != null) {
                    filters.add(new QFilter("scheme", "in", schemeIds));
                }
                DynamicObject[] journals = BusinessDataServiceHelper.load(JOURNAL, "id,direction,amount,archiveid",
                        filters.toArray(new QFilter[0]));
                // The reversal and the new occupation act on the same archive objects. For
                // example, reducesum 300 with an old journal of 100 and a new one of 120 ends at
                // 320.
                reverseJournals(journals, archives);
                List<Long> ids = Arrays.stream(journals).map(j -> j.getLong("id")).collect(Collectors.toList());
                // Kept journals stay in the database; their ids go back to updateAndReturnLock for
                // caching.
                if (keptJournals != null) {
                    keptJournals.put(credit.bill.getPkValue(), ids);
                } else {
                    deleteIds.addAll(ids);
                }
            }
            if (direction != null) {
                for (Occupation occupation : credit.occupations) {
                    applyOccupation(occupation, direction, archives);
                    newJournals.add(newJournal(JOURNAL, credit.bill, occupation, direction, operateKey));
                }
            }
        }
        // Deletes run before the save, and both happen only after every bill has been processed.
        if (!deleteIds.isEmpty()) {
            DeleteServiceHelper.delete(JOURNAL, new QFilter("id", "in", deleteIds).toArray());
        }
        SaveServiceHelper.save(newJournals.toArray(new DynamicObject[0]));
        // Each archive touched by any bill is saved once with its combined changes.
        SaveServiceHelper.update(archives.values().toArray(new DynamicObject[0]));
        return results;
    }

    private List<Map<String, Object>> sumJournals(String roleType, List<String> values, String quotaType) {
        List<Map<String, Object>> sums = new ArrayList<>(values.size());
        for (String value : values) {
            // Each value is summed on its own, so the result holds one entry per input value, in
            // input order, including values with no journals (net zero).
            DynamicObject[] journals = BusinessDataServiceHelper.load(JOURNAL, "direction,amount", new QFilter[] {
                    new QFilter("roletype0", "=", roleType), new QFilter("role0", "=", value),
                    new QFilter("quotatype", "=", quotaType)});
            Map<String, Object> sum = new LinkedHashMap<>(2);
            sum.put("value", value);
            sum.put("amount", netAmount(journals));
            sums.add(sum);
        }
        return sums;
    }

    /**
     * @return 减少流水合计减去增加流水合计
     */
    private static BigDecimal netAmount(DynamicObject[] journals) {
        BigDecimal net = BigDecimal.ZERO;
        for (DynamicObject journal : journals) {
            BigDecimal amount = journal.getBigDecimal("amount");
            // REDUCE adds and every other direction subtracts; for example, reduce 100 and
            // increase 30 give 70.
            net = REDUCE.equals(journal.getString("direction")) ? net.add(amount) : net.subtract(amount);
        }
        return net;
    }

    private static DynamicObject loadArchive(Map<Long, DynamicObject> archives, long archiveId) {
        // Loads an archive only on its first use in a call; later uses share that object.
        return archives.computeIfAbsent(archiveId, id -> BusinessDataServiceHelper.loadSingleFromCache(id, "ccm_archive"));
    }

    private static QueryBalanceResult toBalanceResult(DynamicObject scheme, String dimensionValue, DynamicObject archive,
                                                      BigDecimal amount) {
        QueryBalanceResult result = new QueryBalanceResult();
        result.setSchemeId(scheme.getLong("id"));
        result.setSchemeNumber(scheme.getString("number"));
        result.setDimensionValue(dimensionValue);
        result.setArchiveId(archive.getLong("id"));
        result.setQuota(archive.getBigDecimal("quota"));
        result.setBalance(archive.getBigDecimal("balance"));
        result.setAmount(amount);
        return result;
    }

    private static Occupation occupation(DynamicObject scheme, DynamicObject archive, String dimensionValue,
                                         String roleType, long entryId, BigDecimal amount) {
        Occupation occupation = new Occupation();
        occupation.scheme = scheme;
        occupation.archive = archive;
        occupation.dimensionValue = dimensionValue;
        occupation.roleType = roleType;
        occupation.entryId = entryId;
        occupation.amount = amount;
        return occupation;
    }

    private static String entityKey(DynamicObject[] bills) {
        // Null for an empty array, which getOperationType then passes on to getStrategy.
        return bills.length == 0 ? null : bills[0].getDataEntityType().getName();
    }

    private static String entryKeyOf(String amountField) {
        // Takes the part before the first dot; the field must contain a dot.
        return amountField.substring(0, amountField.indexOf('.'));
    }

    private static Object pkOf(Object value) {
        // Lets fields that hold either a reference object or a raw id be compared as keys.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static List<String> toStrings(Collection<?> values) {
        return values.stream().map(String::valueOf).collect(Collectors.toList());
    }

    /**
     * For example, [1, 2] becomes "1,2".
     */
    private static String joinIds(List<Long> ids) {
        return ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
