/*
 * Deletes the credit-control journals raised by the given bills and reverses their amounts on the
 * archives they changed, then writes log records grouped by bill type. deleteJournals handles the
 * input in parts of up to 100. For each part it loads the matching ccm_journal rows and locks on
 * their scheme and dimension. It then reloads the rows under the lock and recomputes each
 * archive's sums and balance. Journal deletion and archive save run together in a new transaction.
 * Results go into success and failed sets plus a joined error message, and writeLogs turns these
 * into ccm_log rows.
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
 * The class holds no instance state, so each instance from getInstance works the same; only the
 * static logger is shared.
 */
public class DeleteJournalsService {
	public static final Log logger = LogFactory.getLog(DeleteJournalsService.class);
	private DeleteJournalsService() {
	}

	/**
	 * 获取实例
	 *
	 * @return 新的服务实例
	 */
	public static DeleteJournalsService getInstance() {
		return new DeleteJournalsService();
	}


	/**
	 * 对外接口-删除流水.<br/>
	 * 输入：List<Map<String, Object>> 单据模型(entity) 、 单据id(billid)
	 * 输出：<br/>
	 * successdata:Set<Map<String, Object>> 单据模型、单据编码、单据id、流水id、档案id、金额<br/>
	 * faileddata:Set<Map<String, Object>> 处理失败的入参<br/>
	 * errormsg:整体的错误信息
	 *
	 * @param params 待删除流水的单据信息
	 * @return 接口返回结果
	 */
	public Map<String, Object> deleteJournals(List<Map<String, Object>> params) {
		// On null input the caller gets an empty map with no successdata, faileddata or errormsg
		// keys, and no log is written.
		Map<String, Object> result = new HashMap<>();
		if (params == null) {
			return result;
		}
		// These are sets of maps, so entries with equal content collapse into one.
		Set<Map<String, Object>> successData = new HashSet<>(8);
		Set<Map<String, Object>> failedData = new HashSet<>(8);
		result.put("successdata", successData);
		result.put("faileddata", failedData);
		List<String> errMsgs = new ArrayList<>();    
		List<List<Map<String, Object>>> partParams = PartitionUtils.partition(params,100);
		try {
			for (List<Map<String, Object>> part : partParams) {
				Set<String> allEntitys = new HashSet<>(8);
				Set<Long> allBillIds = new HashSet<>(8);
				for(Map<String, Object> param : part) {
					// The casts require a Long bill id and a String entity; any other type throws,
					// and the outer catch then stops every remaining part.
					Long billId = (Long)param.get("billid");
					if(billId != null) {
						allBillIds.add(billId);
					}
					String entity = (String)param.get("entity");
					if(entity != null) {
						allEntitys.add(entity);
					}
				}
				// A part with no usable entity or bill id is skipped, and its inputs appear in
				// neither successdata nor faileddata.
				if(allEntitys.size() == 0 || allBillIds.size() == 0) {
					continue;
				}
				// The two IN lists are applied independently, so with entities {A, B} and bills
				// {1, 2} a journal for (A, 2) also matches.
				QFilter q1 = new QFilter("mainentitykey", "in", allEntitys);
		        QFilter q2 = new QFilter("mainbillid", "in", allBillIds);
		        DynamicObject[] journals = BusinessDataServiceHelper.load(
						"ccm_journal", "scheme,archiveid,amount,billno,billid,entitykey,dimensionvalue,direction",
						new QFilter[] { q1, q2 });
		            
		        
		        // This first load only serves to build the lock keys; amounts are read again after
		        // locking.
		        int journalCount = journals == null ? 0 : journals.length;
		        logger.info("加锁前流水条数：{}", journalCount);
				if(journalCount == 0){
		        	// 所有流水已全部删除，跳过处理
		        	logger.info("未找到流水记录，跳过处理");
		        	continue;
		        }
				List<Long> allArchiveIds = new ArrayList<>(8);
				Set<String> lockKeys = new HashSet<>(8);
				for(DynamicObject journal : journals) {
					allArchiveIds.add(journal.getLong("archiveid"));
					logger.info("加锁前校验信控方案 流水ID ：{} ，档案id : {}",journal.getPkValue(),journal.getLong("archiveid"));
					DynamicObject scheme = journal.getDynamicObject("scheme");
					// A journal with no scheme adds an error message but still counts toward
					// allArchiveIds, so the part goes on without a lock key for it.
					if(scheme == null) {
						String errorMsg = ResManager.loadKDString("流水“%1$s”对应的信控方案为空，请检查。", "CustomerCreditControlServiceImpl_6",
								"scmc-ccm-mservice", new Object[] {journal.getPkValue()});
						errMsgs.add(errorMsg);
					}else {
						// The key joins the scheme id and the dimension value, so scheme 1001 with
						// dimension C01 gives "1001:C01"; the set keeps one key per pair.
						String lockKey = scheme.getPkValue() + ":" + journal.get("dimensionvalue");
						lockKeys.add(lockKey);
					}
				}
				if(allArchiveIds.size() > 0) {
					// 加锁
					List<DLock> dLocks = LockHelper.createDLocks(lockKeys, true);
					try {
						// The lock wait is up to 180000 ms; if the lock is not taken, the catch
						// below marks the whole part as failed.
						LockHelper.tryDLocks(dLocks, 180000L);
						allArchiveIds.clear();
						// The journals are reloaded under the lock because another caller may have
						// deleted or changed them since the first load; reversing stale rows would
						// apply the same amount twice.
						journals = BusinessDataServiceHelper.load(
			    				"ccm_journal", "scheme,archiveid,amount,billno,billid,entitykey,dimensionvalue,direction",
			    				new QFilter[] { q1, q2}
			    				);
						int newJournalCount = journals == null ? 0 : journals.length;
						if(newJournalCount == 0) {
				        	// 所有流水已全部删除，跳过处理
				        	logger.info("加锁后重新查询，未找到流水记录，跳过处理");
				        	// This continue still runs the finally block, so the locks are
				        	// released.
				        	continue;
				        }
						logger.info("加锁后流水条数：{}", newJournalCount);
						for(DynamicObject journal : journals) {
							allArchiveIds.add(journal.getLong("archiveid"));
							logger.info("加锁后校验信控方案 流水ID ：{} ，档案id : {}",journal.getPkValue(),journal.getLong("archiveid"));
						}
						DynamicObject[] archiveArr = BusinessDataServiceHelper.load(
								"ccm_archive", "scheme,increasesum,balance,quota,reducesum",
								new QFilter[] { new QFilter("id", "in", allArchiveIds) });
						
						// If none of the archives exist, nothing is deleted and the part is
						// reported as neither succeeded nor failed.
						if(archiveArr != null && archiveArr.length > 0) {
							Map<Long, DynamicObject> archiveMap = new HashMap<>(archiveArr.length);
							for (DynamicObject archive : archiveArr) {
								archiveMap.put((Long)archive.getPkValue(), archive);
							}
							Set<DynamicObject> updateArchives = new HashSet<>(8);
							// Several journals on one archive modify the same mapped object in
							// turn, so their reversals add up. For example, quota 1000,
							// increasesum 200 and reducesum 500, after deleting a REDUCE journal
							// of 300, give reducesum 200 and balance 1000 + 200 − 200 = 1000.
							for(DynamicObject journal : journals) {
								Long archiveid = journal.getLong("archiveid");
								String direction = journal.getString("direction");
								DynamicObject archive = archiveMap.get(archiveid);
								if(archive != null) {
									BigDecimal amount = journal.getBigDecimal("amount");
									BigDecimal increasesum = archive.getBigDecimal("increasesum");
									BigDecimal reducesum = archive.getBigDecimal("reducesum");
									BigDecimal quota = archive.getBigDecimal("quota");
									// A direction other than REDUCE or INCREASE leaves both sums
									// unchanged, and only the balance is recomputed.
									if("REDUCE".equals(direction)) {
										reducesum = reducesum.subtract(amount);
										archive.set("reducesum", reducesum);
									}
									if("INCREASE".equals(direction)) {
										increasesum = increasesum.subtract(amount);
										archive.set("increasesum", increasesum);
									}
									BigDecimal balance = quota.add(increasesum).subtract(reducesum);
									archive.set("balance", balance);
									logger.info("本次更新档案数据: direction:{}, amount:{}, quota: {}, increasesum: {}, reducesum: {}, balance: {}",  direction,
											amount, quota,
											increasesum,
											reducesum,
											balance);
									updateArchives.add(archive);
								}
							}
							// 批量删除流水 + 批量更新档案
							try(TXHandle tx = TX.requiresNew("deleteJournal")){
								try {
									// 删除流水
									DeleteServiceHelper.delete("ccm_journal", new QFilter[] { q1, q2 });
									// 更新档案
									SaveServiceHelper.save(updateArchives.toArray(new DynamicObject[0]));
									// Success entries come from the journals reloaded under the
									// lock, one map per journal, rather than from the input
									// params.
									for(DynamicObject journal : journals) {
										Map<String, Object> m = new HashMap<>(8);
										m.put("entity", journal.get("entitykey"));
										m.put("billno", journal.get("billno"));
										m.put("billid",journal.get("billid"));
										m.put("journalid", journal.getPkValue());
										m.put("archiveid", journal.get("archiveid"));
										m.put("amount", journal.get("amount"));
										successData.add(m);
									}
								} catch (Throwable e) {
									// The rollback undoes both the journal deletion and the
									// archive update, so the whole input part is reported as
									// failed.
									tx.markRollback();
									logger.error(e);
									String errorMsg = ResManager.loadKDString("删除流水失败，失败原因：“%1$s”。", "CustomerCreditControlServiceImpl_7",
											"scmc-ccm-mservice", new Object[] {e.getMessage() });
									errMsgs.add(errorMsg);
									failedData.addAll(part);
								}
							} 
						}
						
					} catch (Throwable e) {
						// A lock that is not taken or a load that fails fails this batch only.
						logger.error(e);
						String errorMsg = ResManager.loadKDString("删除流水失败，失败原因：“%1$s”。", "CustomerCreditControlServiceImpl_7",
								"scmc-ccm-mservice", new Object[] {e.getMessage() });
						errMsgs.add(errorMsg);
						failedData.addAll(part);
					} finally {
						// The locks are released on every path, including the continue above and
						// the failure paths.
						LockHelper.unDLocks(dLocks);
					}
				}
			}
		} catch (Throwable e) {
			logger.error(e);
			String errorMsg = ResManager.loadKDString("删除流水失败，失败原因：“%1$s”。", "CustomerCreditControlServiceImpl_7",
					"scmc-ccm-mservice", new Object[] {e.getMessage() });
			errMsgs.add(errorMsg);
		} finally {
			// errormsg is set before writeLogs so that the failed-log detail can include it; the
			// put after the finally block stores the same string again.
			result.put("errormsg", String.join(";", errMsgs));
			writeLogs(result, "API_deleteJournals");
		}
		result.put("errormsg", String.join(";", errMsgs));
		return result;
	}

	/**
	 * 记录返回流水更新日志 <br/>
	 * successdata:成功处理，记录成功日志 <br/>
	 * faileddata:失败处理，记录错误日志
	 *
	 * @param result 接口返回结果
	 * @param source 接口名称
	 */
	private void writeLogs(Map<String, Object> result, String source) {
		// Failed entries are logged with the overall error message, and successful ones with a
		// null message.
		if (result == null || result.size() == 0) {
			return;
		}
		// 记录失败日志
		Set<Map<String, Object>> faileddata = (Set<Map<String, Object>>) result.get("faileddata");
		String errormsg = (String) result.get("errormsg");
		writeLogs(faileddata, source, false, errormsg);
		// 记录成功日志
		Set<Map<String, Object>> successdata = (Set<Map<String, Object>>) result.get("successdata");
		writeLogs(successdata, source, true, null);
	}

	/**
	 * 记录返回流水更新日志.<br/>
	 * 1.按单据类型分组，每种单据类型记录一条日志 <br/>
	 * 2.将日志保存下来
	 *
	 * @param data        流水处理结果信息
	 * @param source      接口名称
	 * @param isSuccess   成功还是失败 true:成功日志 false:失败日志
	 * @param allErrorMsg 整体的错误信息
	 */
	private void writeLogs(Set<Map<String, Object>> data, String source, boolean isSuccess, String allErrorMsg) {
		if (data == null || data.size() == 0) {
			return;
		}
		try {
			// 按单据类型分流保存日志
			Map<String, List<Map<String, Object>>> entityTypeData = new HashMap<>(8);
			for (Map<String, Object> map : data) {
				// Entries are grouped by their entity value, which may be null; each group becomes
				// one ccm_log row.
				List<Map<String, Object>> entityMap = entityTypeData.computeIfAbsent((String) map.get("entity"), k -> new ArrayList<>(8));
				entityMap.add(map);
			}
			List<DynamicObject> logs = new ArrayList<>(8);
			if (entityTypeData.size() > 0) {
				Date now = new Date();
				// Every row from one call shares this timestamp, user and trace id.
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
					// 设置单据编码
					List<String> billnos = new ArrayList<>(entry.getValue().size());
					for (Map<String, Object> value : entry.getValue()) {
						// When billno is missing the bill id is used instead; if both are missing,
						// the text "null" is stored.
						String billno = value.get("billno") != null ? String.valueOf(value.get("billno")) : String.valueOf(value.get("billid"));
						billnos.add(billno);
					}
					String billnoStr = String.join(",", billnos);
					// The billnos field holds at most 255 characters, and billnos_tag always keeps
					// the full list.
					if (billnoStr.length() > 255) {
						log.set("billnos", billnoStr.substring(0, 255));
					} else {
						log.set("billnos", billnoStr);
					}
					log.set("billnos_tag", billnoStr);
					// 设置日志结果信息：执行成功或执行失败
					if (isSuccess) {
						log.set("result", ResManager.loadKDString("执行成功", "CustomerCreditControlServiceImpl_10", "scmc-ccm-mservice", new Object[0]));
					} else {
						log.set("result", ResManager.loadKDString("执行失败", "CustomerCreditControlServiceImpl_11", "scmc-ccm-mservice", new Object[0]));
					}
					// 日志详情：数据详情+整体错误信息
					String detail = SerializationUtils.toJsonString(entry.getValue()) + "\n\n" + "allErrorMsg:" + allErrorMsg;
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
