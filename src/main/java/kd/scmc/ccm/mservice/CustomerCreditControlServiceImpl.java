/*
 * Implements the customer credit-control service: it checks that usable credit schemes and normal
 * credit archives exist for customer, settlement-org and currency triples, and it records INCREASE
 * ("return") journals that raise archive balances. increaseByCustomer first resolves archives
 * through getNormalArchivesByCustomer and rejects any bill, op and archive pair that already has a
 * journal. It then converts each amount into the scheme currency and works in batches: it locks
 * scheme:customer keys, recomputes increasesum and balance, and saves journals and archives
 * together in a new transaction. Every call that gets non-null params ends in writeLogs, which
 * stores ccm_log rows for its successdata and faileddata.
 */
package kd.scmc.ccm.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ccm.business.helper.LockHelper;
import kd.scmc.ccm.common.helper.CurrencyHelper;
import kd.scmc.ccm.common.util.DateUtils;
import kd.scmc.ccm.common.util.PartitionUtils;
import kd.scmc.ccm.mservice.api.CustomerCreditControlService;

/**
 * Service entry point; results come back as plain maps keyed "successdata", "faileddata" and
 * "errormsg" rather than typed objects.
 */
public class CustomerCreditControlServiceImpl implements CustomerCreditControlService {
	public static final Log logger = LogFactory.getLog(CustomerCreditControlServiceImpl.class);

	// 返还流水查询字段
	private static final String props = "scheme,org,dimension,dimensionvalue,direction,action,op,quotatype,originalunit,originalamount,conversionrate,unit,amount,entitykey,billno,billid,mainbillid,mainentitykey,archiveid,role0,roletype0,direction";

	/**
	 * 校验客户信用控制方案是否配置
	 * 
	 * @param params [{"customerid","settleorgid","currencyid"}]
	 * @return 异常信息 key:"errormsg","faileddata"
	 */
	@Override
	public Map<String, Object> checkConfigByCustomer(List<Map<String, Long>> params) {
		// The matched archives are discarded here; only errorInfo is returned, and it stays empty
		// when every triple found both a scheme and a normal archive.
		Map<String, Object> errorInfo = new HashMap<>(8);
		getNormalArchivesByCustomer(params, errorInfo);
		return errorInfo;
	}

	/**
	 * 客户信用控制的信用占用即时流水返还，返还流水后更新档案
	 * 
	 * @param params [{
	 *               "entity","customerid","settleorgid","currencyid","billid","billno","amount","op"
	 *               }]
	 * @return successdata:Set<Map<String, Object>> faileddata:Set<Map<String, Object>>
	 *         errormsg:String
	 */
	@Override
	public Map<String, Object> increaseByCustomer(List<Map<String, Object>> params) {
		Map<String, Object> result = new HashMap<>();
		// A null list returns an empty map with no successdata or faileddata keys and writes no
		// log, unlike every other path.
		if (params == null) {
			return result;
		}
		Set<Map<String, Object>> successData = new HashSet<>(8);
		Set<Map<String, Object>> failedData = new HashSet<>(8);
		result.put("successdata", successData);
		result.put("faileddata", failedData);

		List<String> errMsgs = new ArrayList<>();
		Map<String, Object> errorInfo = new HashMap<>(8);
		// 获取信用档案
		List<Map<String, Long>> getArchivesParam = new ArrayList<>(params.size());
		// Values are cast to Long, so a customerid, settleorgid or currencyid passed as another
		// number type throws ClassCastException here, before the guarded try block.
		for (Map<String, Object> m : params) {
			Map<String, Long> map = new HashMap<>(8);
			map.put("customerid", (Long) m.get("customerid"));
			map.put("settleorgid", (Long) m.get("settleorgid"));
			map.put("currencyid", (Long) m.get("currencyid"));
			getArchivesParam.add(map);
		}
		Map<String, Set<DynamicObject>> archivesMap = getNormalArchivesByCustomer(getArchivesParam, errorInfo);
		// Lookup errors are recorded but do not stop processing; params without archives are
		// failed individually later when archivesMap has no entry for them.
		if (errorInfo.size() > 0) {
			errMsgs.add((String) errorInfo.get("errormsg"));
		}
		Set<Long> allArchiveIds = new HashSet<>(8);
		Set<Long> allCurrencyIds = new HashSet<>(8);
		Set<Long> allSchemeIds = new HashSet<>(8);
		// Gathers archive, scheme and scheme-currency ids across all params so journals, schemes
		// and currencies are each fetched in one query rather than per param.
		for (Set<DynamicObject> archives : archivesMap.values()) {
			for (DynamicObject archive : archives) {
				if (archive != null) {
					allArchiveIds.add((Long) archive.getPkValue());
					DynamicObject scheme = archive.getDynamicObject("scheme");
					if (scheme != null) {
						DynamicObject currency = scheme.getDynamicObject("currency");
						if (currency != null) {
							allCurrencyIds.add((Long) currency.getPkValue());
						}
						allSchemeIds.add((Long) scheme.getPkValue());
					}
				}
			}
		}

		//mainbillid和billid是一样的
		Set<String> allEntitys = new HashSet<>(8);
		Set<Long> allBillIds = new HashSet<>(8);
		Set<String> allCustomerIds = new HashSet<>(8);
		Set<String> allOps = new HashSet<>(8);
		// 获取所有需要检验的币种、档案、单据、操作类型，提高效率
		for (Map<String, Object> param : params) {
			allEntitys.add((String) param.get("entity"));
			allBillIds.add((Long) param.get("billid"));
			// Customer ids are kept as strings because dimensionvalue is compared as text in the
			// journal filter below.
			allCustomerIds.add(String.valueOf(param.get("customerid")));
			allOps.add((String) param.get("op"));

			// Source currencies are added next to scheme currencies so currencysMap also holds the
			// source precision used for rounding.
			allCurrencyIds.add((Long) param.get("currencyid"));
		}
		
		QFilter q1 = new QFilter("billid", "in", allBillIds);
		QFilter q2 = new QFilter("entitykey", "in", allEntitys);
		QFilter q3 = new QFilter("archiveid", "in", allArchiveIds);
		QFilter q4 = new QFilter("dimensionvalue", "in", allCustomerIds);
		QFilter q5 = new QFilter("op", "in", allOps);
		// 根据档案id和单据判断是否重复
		DynamicObject[] journals = BusinessDataServiceHelper.load("ccm_journal", props, new QFilter[] { q1, q2, q3, q4, q5 });
		Map<String, DynamicObject> journalKeyMap = new HashMap<>(8);
		for (DynamicObject journal : journals) {
			// Key order (archive, entity, bill id, customer, op) must stay identical to the
			// journalKey built in the batch loop, or duplicates would go undetected.
			String key = String.valueOf(journal.get("archiveid")) + journal.get("entitykey") + journal.get("billid") + journal.get("dimensionvalue") + journal.get("op");
			journalKeyMap.put(key, journal);
		}

		// Both maps are keyed by primary key, so lookups below must use the Long id values.
		Map<Object, DynamicObject> currencysMap = BusinessDataServiceHelper.loadFromCache("bd_currency", "id,name,number,amtprecision", new QFilter[] { new QFilter("id", "in", allCurrencyIds) });
		Map<Object, DynamicObject> schemesMap = BusinessDataServiceHelper.loadFromCache("ccm_scheme", "id,mainorg,dimension,currency,exratetable,singlecurcontrol", new QFilter[] { new QFilter("id", "in", allSchemeIds) });

		// Holds rates for the whole call, keyed by source currency, target currency and rate
		// table, so each combination is fetched from CurrencyHelper only once.
		Map<String, BigDecimal> exChangeRateCache = new HashMap<>(8);
		
		List<DynamicObject> newJournals = new ArrayList<>(8);
		List<DynamicObject> updateArchives = new ArrayList<DynamicObject>(8);
		// 分批处理
		List<List<Map<String, Object>>> partParams = PartitionUtils.partition(params, 100);
		try {
			for (List<Map<String, Object>> part : partParams) {
				// The journal list is shared across batches and must be emptied, otherwise earlier
				// batches' journals would be saved again.
				newJournals.clear();
				List<Long> archiveIds = new ArrayList<>(8);
				// 前置校验
				Set<String> lockKeys = new HashSet<>(8);
				for (Map<String, Object> param : part) {
					// Same key layout as getNormalArchivesByCustomer uses: settleorgid 10,
					// currencyid 1, customerid 5 gives "1015".
					String archiveKey = String.valueOf(param.get("settleorgid")) + String.valueOf(param.get("currencyid")) + String.valueOf(param.get("customerid"));
					Set<DynamicObject> archives = archivesMap.get(archiveKey);
					// 获取不到对应的信控档案
					if (archives == null) {
						param.put("errormsg", ResManager.loadKDString("未找到对应的档案。", "CustomerCreditControlServiceImpl_0", "scmc-ccm-mservice", new Object[0]));
						failedData.add(param);
						continue;
					}
					// A param can match one archive per applicable scheme, producing one journal
					// each; a continue below skips only the current archive, so the same param may
					// end up both failed and journaled.
					for (DynamicObject archive : archives) {
						if (archive != null) {
							String journalKey = String.valueOf(archive.getPkValue()) + param.get("entity") + param.get("billid") + param.get("customerid") + param.get("op");
							if (journalKeyMap.get(journalKey) != null) {
								String errorMsg = ResManager.loadKDString("单据（编号：%1$s）的操作“%2$s”已存在针对档案“%3$s”的返还流水，请检查。", "CustomerCreditControlServiceImpl_1", "scmc-ccm-mservice",
										new Object[] { param.get("billno"), param.get("op"), String.valueOf(archive.getPkValue()) });
								errMsgs.add(errorMsg);
								param.put("errormsg", errorMsg);
								failedData.add(param);
								continue;
							}

							DynamicObject journal = BusinessDataServiceHelper.newDynamicObject("ccm_journal");
							journal.set("archiveid", archive.getPkValue());
							archiveIds.add((Long) archive.getPkValue());

							DynamicObject scheme = archive.getDynamicObject("scheme");
							if (scheme != null) {
								// Swaps the archive's scheme reference for the cached copy that
								// carries mainorg, dimension, currency, exratetable and
								// singlecurcontrol.
								scheme = schemesMap.get(scheme.getPkValue());
							}
							if (scheme == null) {
								String errorMsg = ResManager.loadKDString("档案“%1$s”对应的信控方案为空，请检查。", "CustomerCreditControlServiceImpl_2", "scmc-ccm-mservice", new Object[] { archive.getPkValue() });
								errMsgs.add(errorMsg);
								param.put("errormsg", errorMsg);
								failedData.add(param);
								continue;
							}
							journal.set("scheme", scheme);
							journal.set("org", scheme.getDynamicObject("mainorg"));
							journal.set("dimension", scheme.getDynamicObject("dimension"));
							journal.set("unit", scheme.getDynamicObject("currency").getPkValue());

							BigDecimal originalamount = (BigDecimal) param.get("amount");
							Long srcCurId = (Long) param.get("currencyid");
							DynamicObject srcCur = currencysMap.get(srcCurId);
							if (srcCur == null) {
								String errorMsg = ResManager.loadKDString("币种“%1$s”在系统中不存在，请检查。", "CustomerCreditControlServiceImpl_3", "scmc-ccm-mservice", new Object[] { param.get("currencyid") });
								errMsgs.add(errorMsg);
								param.put("errormsg", errorMsg);
								failedData.add(param);
								continue;
							}
							// Rounds to the source currency's amtprecision with HALF_UP: 10.125 at
							// precision 2 becomes 10.13.
							originalamount = originalamount.setScale(srcCur.getInt("amtprecision"), RoundingMode.HALF_UP);
							Long tarCurId = (Long) scheme.getDynamicObject("currency").getPkValue();
							journal.set("originalamount", originalamount);

							// 单币种控制时汇率为1，否则按方案的汇率表取汇率
							boolean singlecurcontrol = scheme.getBoolean("singlecurcontrol");
							BigDecimal exChangeRate = null;
							if (singlecurcontrol) {
								exChangeRate = BigDecimal.ONE;
							} else {
								DynamicObject exratetable = scheme.getDynamicObject("exratetable");
								// A scheme without a rate table leaves exChangeRate null, which
								// sends the param to the failed branch below.
								if (exratetable != null) {
									String exChangeRateKey = String.valueOf(srcCurId) + String.valueOf(tarCurId) + String.valueOf(exratetable.getPkValue());
									exChangeRate = exChangeRateCache.get(exChangeRateKey);
									if (exChangeRate == null) {
										// The rate is taken as of the current moment, not the bill
										// date.
										exChangeRate = CurrencyHelper.getExChangeRate(srcCurId, tarCurId, (Long) exratetable.getPkValue(), new Date());
										exChangeRateCache.put(exChangeRateKey, exChangeRate);
									}
								}
							}
							DynamicObject tarCur = currencysMap.get(tarCurId);
							if (exChangeRate != null) {
								// Converted amount is rounded to the target precision: 10.13 at
								// rate 7.1 gives 71.923, stored as 71.92.
								BigDecimal amount = originalamount.multiply(exChangeRate).setScale(tarCur.getInt("amtprecision"), RoundingMode.HALF_UP);
								journal.set("amount", amount);
								journal.set("conversionrate", exChangeRate);
								journal.set("dimensionvalue", param.get("customerid"));
								journal.set("direction", "INCREASE");
								journal.set("action", "UPDATE");
								journal.set("op", param.get("op"));
								journal.set("quotatype", "amount");
								journal.set("originalunit", param.get("currencyid"));
								journal.set("entitykey", param.get("entity"));
								journal.set("billno", param.get("billno"));
								journal.set("billid", param.get("billid"));
								journal.set("mainbillid", param.get("billid"));
								journal.set("mainentitykey", param.get("entity"));
								journal.set("role0", param.get("customerid"));
								journal.set("roletype0", "bd_customer");
								// 处理结果:追加
								newJournals.add(journal);
								// 锁键：方案id:客户id
								String lockKey = scheme.getPkValue() + ":" + param.get("customerid");
								lockKeys.add(lockKey);
							} else {
								String errorMsg = ResManager.loadKDString("获取到的汇率为空，请检查。（原币种ID：%1$s；目标币种ID：%2$s；信控方案ID：%3$s）", "CustomerCreditControlServiceImpl_4", "scmc-ccm-mservice", new Object[] { srcCurId, tarCurId, String.valueOf(scheme.getPkValue()) });
								errMsgs.add(errorMsg);
								param.put("errormsg", errorMsg);
								failedData.add(param);
							}
						}
					}
				}
				// 对当前这批加分布式锁
				List<DLock> dLocks = LockHelper.createDLocks(lockKeys, true);
				try {
					// Archive amounts are loaded after the locks are taken rather than reused from
					// the earlier lookup, so the sums start from the values currently stored.
					LockHelper.tryDLocks(dLocks, 180000L);

					// 修改档案
					DynamicObject[] archiveArr = BusinessDataServiceHelper.load("ccm_archive", "scheme,increasesum,balance,quota,reducesum", new QFilter[] { new QFilter("id", "in", archiveIds) });
					updateArchives.clear();
					if (archiveArr != null && archiveArr.length > 0) {
						Map<Long, DynamicObject> archiveMap = new HashMap<>(archiveArr.length);
						for (DynamicObject archive : archiveArr) {
							archiveMap.put((Long) archive.getPkValue(), archive);
						}
						// If two journals hit the same archive, the same object is updated twice
						// in turn, so both amounts accumulate. Example: quota 1000, increasesum
						// 200, reducesum 500, amount 50 gives increasesum 250 and balance 1000 +
						// 250 - 500 = 750.
						for (DynamicObject journal : newJournals) {
							DynamicObject archive = archiveMap.get(journal.getLong("archiveid"));
							BigDecimal amount = journal.getBigDecimal("amount");
							BigDecimal increasesum = archive.getBigDecimal("increasesum");
							BigDecimal reducesum = archive.getBigDecimal("reducesum");
							BigDecimal quota = archive.getBigDecimal("quota");

							increasesum = increasesum.add(amount);
                            // 余额=额度+累计增加金额-累计减少
							BigDecimal balance = quota.add(increasesum).subtract(reducesum);

							archive.set("increasesum", increasesum);
							archive.set("balance", balance);
							updateArchives.add(archive);
						}
					}
					// 在新事务中保存流水并修改档案
					TXHandle tx = TX.requiresNew("increaseByCustomer");
					try {

						if (newJournals.size() > 0) {
							SaveServiceHelper.save(newJournals.toArray(new DynamicObject[0]));
						}
						if (updateArchives.size() > 0) {
							SaveServiceHelper.save(updateArchives.toArray(new DynamicObject[0]));
						}
						// Success entries are built only after both saves return, and carry the
						// journal id so callers can later reference the return journal.
						for (DynamicObject journal : newJournals) {
							Map<String, Object> m = new HashMap<>(8);
							m.put("entity", journal.get("entitykey"));
							m.put("billno", journal.get("billno"));
							m.put("billid", journal.get("billid"));
							m.put("journalid", journal.getPkValue());
							m.put("archiveid", journal.get("archiveid"));
							m.put("amount", journal.get("amount"));
							successData.add(m);
						}
					} catch (Throwable e) {
						// On a save failure every param of the batch is marked failed, including
						// those that passed validation, since the transaction is rolled back as a
						// whole.
						tx.markRollback();
						logger.error(e);
						String errorMsg = ResManager.loadKDString("返还流水更新失败，失败原因：“%1$s”。", "CustomerCreditControlServiceImpl_5", "scmc-ccm-mservice", new Object[] { e.getMessage() });
						failedData.addAll(part);
						errMsgs.add(errorMsg);
					} finally {
						if (tx != null) {
							tx.close();
						}
					}
				} catch (Throwable e) {
					// A lock that is not taken or a load that fails fails this batch only.
					logger.error(e);
					String errorMsg = ResManager.loadKDString("返还流水更新失败，失败原因：“%1$s”。", "CustomerCreditControlServiceImpl_5", "scmc-ccm-mservice", new Object[] { e.getMessage() });
					failedData.addAll(part);
					errMsgs.add(errorMsg);
				} finally {
					// 解锁
					LockHelper.unDLocks(dLocks);
				}
			}
		} catch (Throwable e) {
			// Catches failures outside the per-batch handlers; the finally block still runs before
			// this return, so the caller's result map also gets errormsg and the log is written.
			logger.error(e);
			String errorMsg = ResManager.loadKDString("返还流水更新失败，失败原因：“%1$s”。", "CustomerCreditControlServiceImpl_5", "scmc-ccm-mservice", new Object[] { e.getMessage() });
			errMsgs.add(errorMsg);
			return result;
		} finally {
			// All messages from lookup, validation and saving are joined with ";" into one string.
			result.put("errormsg", String.join(";", errMsgs));
			writeLogs(result, "API_increaseByCustomer");
		}
		return result;
	}

	/**
	 * 根据信控操作单据明细信息删除返还流水、还原信控档案
	 * 
	 * @param params
	 * @return 处理结果
	 */
	@Override
	public Map<String, Object> deleteJournals(List<Map<String, Object>> params) {
		// Deletion and archive restoration are handled entirely by CreditServiceScaffold.
		return CreditServiceScaffold.deleteJournals(params);
	}

	/**
	 * 根据结算组织、币种、客户，获取正常的信用档案
	 * 
	 * @param params
	 * @return key:结算组织id+币种id+客户id value:匹配到的信用档案集合
	 */
	private Map<String, Set<DynamicObject>> getNormalArchivesByCustomer(List<Map<String, Long>> params, Map<String, Object> errorInfo) {
		// 返回结果值
		// key:结算组织id+币种id+客户id
		// value:匹配到的信用档案集合
		Map<String, Set<DynamicObject>> archivesMap = new HashMap<>(8);
		// errParams collects the input maps that failed either the scheme or the archive check,
		// and is returned to callers as "faileddata".
		List<String> errMsgs = new ArrayList<>();
		List<Map<String, Long>> errParams = new ArrayList<>();
		// 收集结算组织、币种、客户
		Set<Long> settleOrgs = new HashSet<>(params.size());
		Set<Long> currencys = new HashSet<>(params.size());
		Set<String> customers = new HashSet<>(params.size());
		// Org and currency ids stay Long for the scheme filters; customers become strings to match
		// the archive's dimensionvalue.
		for (Map<String, Long> param : params) {
			settleOrgs.add(param.get("settleorgid"));
			currencys.add(param.get("currencyid"));
			customers.add(String.valueOf(param.get("customerid")));
		}
		// Only schemes that are audited, enabled and of the given check type are considered.
		QFilter q1 = new QFilter("status", "=", "C");// 为状态为“已审核”
		QFilter q2 = new QFilter("enable", "=", "1");// 为已启用
		QFilter q3 = new QFilter("checktype.number", "=", "KZFW001");
		QFilter q4 = new QFilter("orgscope", "=", "GLOBAL");// 为“集团统一”，指所有结算组织
		QFilter q5 = new QFilter("orgentry.org", "in", settleOrgs);
		// q4 is passed on as the combined filter, so a scheme matches when its org scope is GLOBAL
		// or one of its org entries lists a requested settlement org.
		q4.or(q5);

		// 多币种控制，或单币种控制且币种包含当前币种
		QFilter q6 = new QFilter("singlecurcontrol", "=", false);// 为多币种控制
		QFilter q7 = new QFilter("currency", "in", currencys);// 币种包含当前币种
		// Likewise q6 matches multi-currency schemes or single-currency schemes whose currency is
		// among the requested ones.
		q6.or(q7);

		// schemeMap is keyed three ways: by org id, by currency id, or by org id followed by
		// currency id; global multi-currency schemes go into allMatchedSchemeIds because they
		// apply to every param.
		Map<String, Set<Long>> schemeMap = new HashMap<>(params.size());
		Set<Long> allMatchedSchemeIds= new HashSet<>(8);
		try (DataSet ds = QueryServiceHelper.queryDataSet(CustomerCreditControlServiceImpl.class.getName(), 
				"ccm_scheme", 
				"id,orgscope,singlecurcontrol,currency,orgentry.org org", 
				new QFilter[] { q1, q2, q3, q4, q6 },
				null)) {
			if (ds != null) {
				// The orgentry.org column yields one row per org entry, so a scheme can appear
				// several times; the sets remove repeats.
				for (Row row : ds) {
					if ("GLOBAL".equals(row.getString("orgscope"))&& Boolean.FALSE.equals(row.getBoolean("singlecurcontrol"))) {// 集团统一多币种，适用于所有参数
						allMatchedSchemeIds.add(row.getLong("id"));
					}
					if ("GLOBAL".equals(row.getString("orgscope"))&& Boolean.TRUE.equals(row.getBoolean("singlecurcontrol"))) {// 集团统一单币种，按币种归集
						Set<Long> ids = schemeMap.computeIfAbsent(String.valueOf(row.get("currency")), k -> new HashSet<>(8));
						ids.add(row.getLong("id"));
					}
					if (!"GLOBAL".equals(row.getString("orgscope"))&& Boolean.FALSE.equals(row.getBoolean("singlecurcontrol"))) {// 非集团统一多币种，按组织归集
						Set<Long> ids = schemeMap.computeIfAbsent(String.valueOf(row.get("org")), k -> new HashSet<>(8));
						ids.add(row.getLong("id"));
					}
					// Example: a non-global single-currency scheme 7 with org 10 and currency 1 is
					// filed under "101".
					if (!"GLOBAL".equals(row.getString("orgscope"))&& Boolean.TRUE.equals(row.getBoolean("singlecurcontrol"))) {// 非集团统一单币种，按组织+币种归集
						Set<Long> ids = schemeMap
								.computeIfAbsent(String.valueOf(row.get("org")) + String.valueOf(row.get("currency")), k -> new HashSet<>(8));
						ids.add(row.getLong("id"));
					}
				}
			}
		}

		Map<String, Set<Long>> paramSchemeIdMap = new HashMap<>(8);
		// 根据结算组织、币种，获取符合条件的信控方案。
		for (Map<String, Long> param : params) {
			// A param errors only when none of its three possible keys exist and no global
			// multi-currency scheme matched at all.
			if (!schemeMap.containsKey(String.valueOf(param.get("settleorgid"))) && !schemeMap.containsKey(String.valueOf(param.get("currencyid")))&&!schemeMap.containsKey(String.valueOf(param.get("settleorgid")) + String.valueOf(param.get("currencyid")))&&allMatchedSchemeIds.size()==0) {
				errParams.add(param);
				errMsgs.add(ResManager.loadKDString("不存在可用的信控方案。(结算组织ID=“%1$s”，币种ID=“%2$s”)", "CustomerCreditControlServiceImpl_8", "scmc-ccm-mservice",
						new Object[] { String.valueOf(param.get("settleorgid")), String.valueOf(param.get("currencyid")) }));
				continue;
			}
			// The applicable schemes for a param are the union of its org, currency and
			// org+currency buckets plus the global multi-currency schemes.
			Set<Long> ids = new HashSet<>(8);
			Set<Long> schemeId = schemeMap.get(String.valueOf(param.get("settleorgid")));
			if (schemeId != null) {
				ids.addAll(schemeId);
			}
			schemeId = schemeMap.get(String.valueOf(param.get("currencyid")));
			if (schemeId != null) {
				ids.addAll(schemeId);
			}
			schemeId = schemeMap.get(String.valueOf(param.get("settleorgid")) + String.valueOf(param.get("currencyid")));
			if (schemeId != null) {
				ids.addAll(schemeId);
			}
			ids.addAll(allMatchedSchemeIds);
			if (ids.size() > 0) {
				// Keyed by settleorgid, currencyid and customerid, the same layout
				// increaseByCustomer uses to look up archives.
				paramSchemeIdMap.put(String.valueOf(param.get("settleorgid")) + String.valueOf(param.get("currencyid"))+String.valueOf(param.get("customerid")), ids);
			}
		}

		if (paramSchemeIdMap.size() > 0) {
			// The set is reused and refilled with every scheme needed by any param, which drives
			// the single archive query below.
			allMatchedSchemeIds.clear();
			for (Set<Long> ids : paramSchemeIdMap.values()) {
				allMatchedSchemeIds.addAll(ids);
			}
			// 根据维度类型、方案、客户、档案类型获取信用档案
			// 根据当前日期和档案的有效期（开始日期~结束日期），判断档案是否正常
			QFilter q8 = new QFilter("roletype0", "=", "bd_customer");
			QFilter q9 = new QFilter("scheme", "in", allMatchedSchemeIds);
			QFilter q10 = new QFilter("dimensionvalue", "in", customers);
			QFilter q11 = new QFilter("archivetype", "=", "normal");// 档案类型必须为：正常信用档案
			Map<String, Set<DynamicObject>> paramArchiveDynsMap = new HashMap<>(8);
			// Fetches normal customer archives for those schemes and customers in one query; date
			// validity is checked in memory.
			DynamicObject[] archives = BusinessDataServiceHelper.load("ccm_archive", "id,scheme,scheme.mainorg,scheme.currency,scheme.exratetable,scheme.dimension,role0,begindate,enddate", new QFilter[] { q8, q9, q10, q11 });
			if (archives != null) {
				for (DynamicObject archive : archives) {
					if (archive != null) {
						Date begindate = archive.getDate("begindate");
						// 日期只精确到天
						if (begindate != null) {
							begindate = DateUtils.getStartOfDay(begindate);
						}
						Date enddate = archive.getDate("enddate");
						if (enddate != null) {
							enddate = DateUtils.getEndOfDay(enddate);
						}
						Date now = new Date();
						// Archives missing either date, or whose range excludes now, are skipped;
						// survivors are grouped by scheme id followed by role0.
						if (begindate != null && now.compareTo(begindate) >= 0) {
							if (enddate != null && now.compareTo(enddate) <= 0 && archive.getDynamicObject("scheme") != null) {
								Set<DynamicObject> set = paramArchiveDynsMap.computeIfAbsent(String.valueOf(archive.getDynamicObject("scheme").getPkValue()) + String.valueOf(archive.get("role0")),
										k -> new HashSet<>());
								set.add(archive);
							}
						}
					}
				}
			}
			
			Map<String, DynamicObject> paramArchiveMap = new HashMap<>(8);
			for (Map.Entry<String, Set<DynamicObject>> entry : paramArchiveDynsMap.entrySet()) {
				if (entry.getValue() != null && entry.getValue().size() > 0) {
					List<DynamicObject> dyns = new ArrayList<>(entry.getValue());
					// 根据enddate升序排序,如果enddate相同，则根据id进行升序，保证每次查询结果不变
					Collections.sort(dyns, (d1, d2) -> {
						int result = d1.getDate("enddate").compareTo(d2.getDate("enddate"));
						if (result != 0) {
							return result;
						}
						return Long.compare(d1.getLong("id"), d2.getLong("id"));
					});
					paramArchiveMap.put(entry.getKey(), dyns.get(dyns.size() - 1));
				}
			}

			// Each param receives at most one archive per applicable scheme; params that already
			// failed the scheme check have no entry and are skipped here.
			for (Map<String, Long> param : params) {
				boolean isExistsArchive = false;
				String key = String.valueOf(param.get("settleorgid")) + String.valueOf(param.get("currencyid")) + String.valueOf(param.get("customerid"));
				Set<Long> ids = paramSchemeIdMap.get(key);
				if (ids != null) {
					for (Long schemeId : ids) {
						DynamicObject archive = paramArchiveMap.get(String.valueOf(schemeId) + String.valueOf(param.get("customerid")));
						if (archive != null) {
							isExistsArchive = true;
							archivesMap.computeIfAbsent(key, k -> new HashSet<>()).add(archive);
						}
					}
					if (!isExistsArchive) {
						errParams.add(param);
						errMsgs.add(ResManager.loadKDString("不存在可用的信用档案。（结算组织ID=“%1$s”，币种ID=“%2$s”，客户ID=“%3$s”）", "CustomerCreditControlServiceImpl_9", "scmc-ccm-mservice",
								new Object[] { String.valueOf(param.get("settleorgid")), String.valueOf(param.get("currencyid")), String.valueOf(param.get("customerid")) }));
					}
				}
			}
		}
		// errorInfo is filled only when something failed, which is why callers can test its size
		// to detect errors.
		if (errMsgs != null && errMsgs.size() > 0) {
			errorInfo.put("errormsg", String.join(";", errMsgs));
			errorInfo.put("faileddata", errParams);
		}
		return archivesMap;
	}

	/** 记录返回流水更新日志 **/
	private void writeLogs(Map<String, Object> result, String source) {
		// Failed data is logged with the joined error text, successful data with none; each call
		// can produce separate failure and success log rows.
		if (result != null && result.size() != 0) {
			@SuppressWarnings("unchecked")
			Set<Map<String, Object>> faileddata = (Set<Map<String, Object>>) result.get("faileddata");
			String errormsg = (String) result.get("errormsg");
			writeLogs(faileddata, source, false, errormsg);
			@SuppressWarnings("unchecked")
			Set<Map<String, Object>> successdata = (Set<Map<String, Object>>) result.get("successdata");
			writeLogs(successdata, source, true, null);
		} else {
			return;
		}
	}

	/** 记录返回流水数据日志 **/
	private void writeLogs(Set<Map<String, Object>> data, String source, boolean isSuccess, String errormsg) {
		if (data == null || data.size() == 0) {
			return;
		}
		try {
			// One log row is written per entity type; success maps carry the journal's entitykey
			// and failed maps the caller's entity.
			Map<String, List<Map<String, Object>>> entityTypeData = new HashMap<>(8);
			for (Map<String, Object> map : data) {
				List<Map<String, Object>> entityMap = entityTypeData.computeIfAbsent((String) map.get("entity"), k -> new ArrayList<>(8));
				entityMap.add(map);
			}
			List<DynamicObject> logs = new ArrayList<>(8);
			if (entityTypeData.size() > 0) {
				Date now = new Date();
				// The user and trace id of the current request are stamped on every row so a log
				// can be traced to its call.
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
					log.set("billtype", entry.getKey());
					List<String> billnos = new ArrayList<>(entry.getValue().size());
					for (Map<String, Object> value : entry.getValue()) {
						// Falls back to the bill id when a map has no bill number.
						String billno = value.get("billno") != null ? String.valueOf(value.get("billno")) : String.valueOf(value.get("billid"));
						billnos.add(billno);
					}
					String billnoStr = String.join(",", billnos);
					// The plain field keeps at most 255 characters while the _tag field keeps the
					// full text; a 300-character list is cut to its first 255.
					if (billnoStr.length() > 255) {
						log.set("billnos", billnoStr.substring(0, 255));
					} else {
						log.set("billnos", billnoStr);
					}
					log.set("billnos_tag", billnoStr);
					if (isSuccess) {
						log.set("result", ResManager.loadKDString("执行成功", "CustomerCreditControlServiceImpl_10", "scmc-ccm-mservice", new Object[0]));
					} else {
						log.set("result", ResManager.loadKDString("执行失败", "CustomerCreditControlServiceImpl_11", "scmc-ccm-mservice", new Object[0]));
					}
					// For success rows errormsg is null, so the detail ends with the literal text
					// "allErrorMsg:null".
					String detail = SerializationUtils.toJsonString(entry.getValue()) + "\n\nallErrorMsg:" + errormsg;

					if (detail.length() > 255) {
						log.set("detail", detail.substring(0, 255));
					} else {
						log.set("detail", detail);
					}
					log.set("detail_tag", detail);

					logs.add(log);
				}
				SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
			}
		} catch (Throwable e) {
			logger.error("记录返回流水更新日志失败，原因：" + e.getMessage());
			logger.error(e);
		}
	}

}
