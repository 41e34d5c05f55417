/*
 * Tests the new credit engine, which writes ccm_journaldetail rows, with usenewcreditctl on. It
 * covers row-limited checks, close operations picked by row status, rollback, journal deletion
 * under lock, and the outbound close service that returns credit to the rows of the source order.
 * The update runs in two phases: updateSupLineOp takes credit and a lock and keeps its state in
 * the UpdateCache, and execUpdateAndReleaseLocks finishes it and clears that state. Every test
 * starts from the fixture's quota of 1000 and reads the stored balance after each step.
 * otherThreadCanLock then shows that no scheme:customer lock is still held.
 */
package kd.scmc.ccm.mservice;

import static kd.scmc.ccm.mservice.CreditFixture.obj;
import static kd.scmc.ccm.mservice.CreditFixture.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ccm.business.pojo.UpdateCache;
import kd.scmc.ccm.common.util.CcmCacheUtil;

/**
 * The new credit engine (ccm_journaldetail) as the host calls it, through CreditControlService with
 * the usenewcreditctl app parameter on, and the outbound close service.
 */
public class NewCreditControlTest {

    private CreditFixture fx;
    private final CreditControlService service = new CreditControlService();
    private String lockKey;

    @Before
    public void setUp() {
        fx = new CreditFixture();
        // Turns the new engine on for ORG after the fixture has switched both parameters off.
        CreditFixture.setParams(false, true);
        // The scheme:customer form the test expects to find among the cache's successful lock
        // keys.
        lockKey = fx.scheme.getPkValue() + ":" + fx.customer.getPkValue();
    }

    private static DynamicObject[] details() {
        return BusinessDataServiceHelper.load("ccm_journaldetail", "id", null);
    }

    private static long rowId(DynamicObject bill, int row) {
        return bill.getDynamicObjectCollection("billentry").get(row).getLong("id");
    }

    private static UpdateCache updateCache() {
        // Null once execUpdateAndReleaseLocks has finished, so the tests use it to tell whether an
        // update is still pending.
        return AppCache.get("ccm").get(CcmCacheUtil.getCacheKey(), UpdateCache.class);
    }

    private void assertBalance(String expected) {
        assertEquals(0, new BigDecimal(expected).compareTo(fx.archiveValue("balance")));
    }

    /**
     * A complete update: take the credit, then finish it at once under the cache key, so no lock
     * or cache entry outlives the call.
     */
    private Map<String, List> update(DynamicObject bill, String op) {
        Map<String, List> result = service.updateSupLineOp(new DynamicObject[] {bill}, null, null, op, null);
        service.execUpdateAndReleaseLocks(CcmCacheUtil.getCacheKey(), null);
        return result;
    }

    @Test
    public void checkLimitsRowsToTheOperatedOnes() {
        // Rows of 600 + 600 = 1200 exceed the quota of 1000, but a check limited to row 0 (600)
        // fits. With the new engine off and isnewcredit on, the whole-bill check fails again.
        DynamicObject bill = fx.bill("600", "600");
        DynamicObject[] bills = {bill};
        assertEquals(Boolean.FALSE, service.check(bills, "submit").get(0).get("success"));
        List<Map<String, Object>> oneRow = service.checkSupLineOp(bills, Collections.singletonList(rowId(bill, 0)),
                "billentry", "submit", null);
        assertEquals(Boolean.TRUE, oneRow.get(0).get("success"));

        CreditFixture.setParams(true, false);
        assertEquals(Boolean.FALSE, service.check(bills, "submit").get(0).get("success"));
    }

    @Test
    public void closeOperationsPickTheirRowsByStatus() {
        // Only row 0 is marked closed (B), and its 1200 alone exceeds the quota. Submit is
        // expected to fail, while rowunclose on the same bill is expected to pass.
        DynamicObject bill = fx.bill("1200", "300");
        bill.getDynamicObjectCollection("billentry").get(0).set("rowclosestatus", "B");
        DynamicObject[] bills = {bill};
        assertEquals(Boolean.FALSE, service.checkSupLineOp(bills, null, null, "submit", null).get(0).get("success"));
        assertEquals(Boolean.TRUE, service.checkSupLineOp(bills, null, null, "rowunclose", null).get(0).get("success"));
    }

    @Test
    public void billWithoutTheOperatedEntryFails() {
        DynamicObject bill = fx.bill("100");
        try {
            // An entry key the bill lacks must raise KDBizException rather than return a result.
            service.checkSupLineOp(new DynamicObject[] {bill}, Collections.singletonList(rowId(bill, 0)), "nosuchentry", "submit", null);
            // Thrown from inside the try, but an AssertionError is not a KDBizException, so it
            // escapes the catch and fails the test when no exception came.
            throw new AssertionError("no exception");
        } catch (KDBizException e) {
            assertTrue(e.getMessage().contains("无法更新信用"));
        }
    }

    @Test
    public void updateWritesADetailPerRowAndCachesTheFinish() throws Exception {
        DynamicObject bill = fx.bill("100", "200");
        // Rows of 100 and 200 take 300 from 1000, leaving 700. The lock key stays in the cache
        // until the update is finished.
        Map<String, List> result = service.updateSupLineOp(new DynamicObject[] {bill}, null, null, "submit", null);
        assertEquals(Boolean.TRUE, ((Map<?, ?>) result.get("checkResults").get(0)).get("success"));
        assertEquals(2, details().length);
        assertBalance("700");
        assertEquals(Collections.singletonList(lockKey), updateCache().getSuccessfulLockKeys());

        bill.getDynamicObjectCollection("billentry").get(1).set("amount", new BigDecimal("50"));
        // Finishes the submit first. Audit then runs with row 1 cut to 50: it writes two more
        // details and the balance drops from 700 to 550, taking 100 + 50.
        service.execUpdateAndReleaseLocks(CcmCacheUtil.getCacheKey(), null);
        service.update(new DynamicObject[] {bill}, "audit");
        assertEquals(4, details().length);
        assertBalance("550");
        assertEquals(2, updateCache().getJournalIdList().size());

        // Finishing the audit leaves two details and a balance of 850 = 1000 − 100 − 50, so the
        // submit's 300 no longer counts. The cache is then empty and the lock is free.
        service.execUpdateAndReleaseLocks(CcmCacheUtil.getCacheKey(), null);
        assertEquals(2, details().length);
        assertBalance("850");
        assertNull(updateCache());
        assertTrue(CreditFixture.otherThreadCanLock(lockKey));
    }

    @Test
    public void failedUpdateWritesNothingAndHoldsNoLock() throws Exception {
        // 900 + 200 = 1100 exceeds the quota, so no detail is written, the balance stays 1000, and
        // neither a cache entry nor a lock remains.
        Map<String, List> result = service.updateSupLineOp(new DynamicObject[] {fx.bill("900", "200")}, null, null, "submit", null);
        assertEquals(Boolean.FALSE, ((Map<?, ?>) result.get("checkResults").get(0)).get("success"));
        assertEquals(0, details().length);
        assertBalance("1000");
        assertNull(updateCache());
        assertTrue(CreditFixture.otherThreadCanLock(lockKey));
    }

    @Test
    public void rollbackReversesTheCallsDetailsAndReleasesTheLocks() throws Exception {
        DynamicObject bill = fx.bill("300");
        service.updateSupLineOp(new DynamicObject[] {bill}, null, null, "submit", null);
        assertBalance("700");
        // Rollback is keyed by bill ids, operation and the trace id the fixture set. It undoes the
        // unfinished submit without any call to execUpdateAndReleaseLocks.
        service.rollbackCreditJournal(Collections.singletonList((Long) bill.getPkValue()), "submit",
                RequestContext.get().getTraceId());
        assertEquals(0, details().length);
        assertBalance("1000");
        assertNull(updateCache());
        assertTrue(CreditFixture.otherThreadCanLock(lockKey));
    }

    private static Map<String, Object> deleteParam(Object billId) {
        Map<String, Object> param = new HashMap<>();
        param.put("entity", "sm_salorder");
        param.put("billid", billId);
        return param;
    }

    @Test
    public void deleteJournalsRemovesTheDetailsOfTheUpdate() {
        DynamicObject bill = fx.bill("300", "100");
        update(bill, "submit");
        // Deleting by bill id removes both row details and gives back the 300 + 100 = 400.
        new CustomerCreditControlServiceImpl().deleteJournals(Collections.singletonList(deleteParam(bill.getPkValue())));
        assertEquals(0, details().length);
        assertBalance("1000");
    }

    @Test
    public void deleteJournalsReportsEveryPartitionThatGetsNoLock() {
        DynamicObject first = fx.bill("100");
        DynamicObject last = fx.bill("200");
        update(first, "submit");
        update(last, "submit");
        List<Map<String, Object>> params = new ArrayList<>();
        // Ninety-nine ids without details, plus the two real bills, make 101 parameters.
        for (long billId = 1; billId < 100; billId++) {
            params.add(deleteParam(billId));
        }
        params.add(deleteParam(first.getPkValue()));
        params.add(deleteParam(last.getPkValue()));
        // an interrupted wait gets no lock, as one that times out
        Thread.currentThread().interrupt();
        Map<String, Object> result = new CustomerCreditControlServiceImpl().deleteJournals(params);
        // Clears the interrupt flag so that it cannot carry over to later code on this thread.
        Thread.interrupted();
        // All 101 are reported failed and both details stay, so the balance remains 1000 − 100 −
        // 200 = 700.
        assertEquals(101, ((Set<?>) result.get("faileddata")).size());
        assertEquals(2, details().length);
        assertBalance("700");
    }

    @Test
    public void outboundCloseGivesCreditBackToSourceRowsAndUncloseTakesItAgain() throws Exception {
        DynamicObject order = fx.bill("500", "300");
        update(order, "submit");
        // 500 + 300 taken leaves 200. The botp rows below link order rows 0 and 1 to rows 7101 and
        // 7102 of outbound bill 7001.
        assertBalance("200");
        save(obj("botp_tabledefine", "id", 11L, "entitynumber", "sm_salorder"));
        save(obj("botp_tabledefine", "id", 22L, "entitynumber", "im_saloutbill"));
        for (int row = 0; row < 2; row++) {
            save(obj("botp_link", "stableid", 11L, "sbillid", order.getPkValue(), "sentryid", rowId(order, row),
                    "ttableid", 22L, "tbillid", 7001L, "tentryid", 7101L + row));
        }
        CommonParam param = new CommonParam();
        param.put("billIds", new Long[] {7001L});
        param.put("entryIds", new Long[] {7101L, 7102L});
        param.put("operateKey", "rowclose");
        order.getDynamicObjectCollection("billentry").get(0).set("rowclosestatus", "B");
        save(order);
        CcmAutoCloseReturnSrcECService ecService = new CcmAutoCloseReturnSrcECService();

        // With no detail yet for the outbound bill, the close is expected to give nothing back.
        ecService.execute(param, null);
        assertBalance("200");

        // With a detail for outbound row 7101, closing gives back row 0's 500: the balance is 700
        // and one order detail is left.
        save(obj("ccm_journaldetail", "createentitykey", "im_saloutbill", "createbillid", 7001L, "createentryid", 7101L));
        ecService.execute(param, null);
        assertBalance("700");
        QFilter orderDetails = new QFilter("createbillid", "=", order.getPkValue());
        assertEquals(1, BusinessDataServiceHelper.load("ccm_journaldetail", "id", orderDetails.toArray()).length);

        // Reopening row 0 and running rowunclose takes the 500 again, back to 200, and adds a
        // detail whose billop is bizunclose.
        order.getDynamicObjectCollection("billentry").get(0).set("rowclosestatus", "A");
        save(order);
        param.put("operateKey", "rowunclose");
        ecService.execute(param, null);
        assertBalance("200");
        DynamicObject[] reopened = BusinessDataServiceHelper.load("ccm_journaldetail", "id", orderDetails.toArray());
        assertEquals(2, reopened.length);
        assertEquals("bizunclose", reopened[0].getString("billop"));
    }

    @Test
    public void idempotencyKeyFollowsTheParameters() {
        CcmAutoCloseReturnSrcECService ecService = new CcmAutoCloseReturnSrcECService();
        CommonParam first = new CommonParam();
        first.put("billIds", new Long[] {1L});
        first.put("operateKey", "rowclose");
        CommonParam same = new CommonParam();
        same.put("billIds", new Long[] {1L});
        same.put("operateKey", "rowclose");
        same.put("requestId", "another request");
        same.put("userId", 2L);
        CommonParam other = new CommonParam();
        other.put("billIds", new Long[] {2L});
        other.put("operateKey", "rowclose");
        // The key must ignore requestId and userId and change with billIds.
        String key = ecService.getIdempotentProperties(first, null).getIdempotentKey();
        assertNotNull(key);
        assertEquals(key, ecService.getIdempotentProperties(same, null).getIdempotentKey());
        assertNotEquals(key, ecService.getIdempotentProperties(other, null).getIdempotentKey());
    }
}
