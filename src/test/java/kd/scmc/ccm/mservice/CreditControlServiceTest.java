/*
 * Drives the old journal-based credit engine through CreditControlService. A check compares bill
 * amounts with the archive balance. An update writes ccm_journal rows and moves the archive sums.
 * A locked update keeps the earlier journals until execUpdateAndReleaseLocks or
 * rollbackCreditJournal settles them. setUp builds a new CreditFixture before each test, and the
 * amounts asserted assume that its archive starts with a balance of 1000 in the scheme currency.
 * Balances are read back through the fixture, and journal counts cover every ccm_journal in the
 * store.
 */
package kd.scmc.ccm.mservice;

import static kd.scmc.ccm.mservice.CreditFixture.obj;
import static kd.scmc.ccm.mservice.CreditFixture.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The old credit engine (ccm_journal) as the host calls it, through CreditControlService with both
 * new-credit parameters off.
 */
public class CreditControlServiceTest {

    private CreditFixture fx;
    private final CreditControlService service = new CreditControlService();

    @Before
    public void setUp() {
        fx = new CreditFixture();
    }

    /**
     * Varargs helper that turns the listed bills into the array that the service methods take.
     */
    private static DynamicObject[] bills(DynamicObject... bills) {
        return bills;
    }

    /**
     * No filter is given, so the length counts all journals, not just one bill's.
     */
    private static DynamicObject[] journals() {
        return BusinessDataServiceHelper.load("ccm_journal", "id", null);
    }

    /**
     * compareTo ignores scale, so 700.0 equals 700; String.valueOf lets numbers of any type and
     * strings compare the same way.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(String.valueOf(actual))));
    }

    @Test
    public void checkPassesWithinBalanceAndFailsOverIt() {
        // Two entries of 400 and 200 total 600, within 1000.
        List<Map<String, Object>> ok = service.check(bills(fx.bill("400", "200")), "submit");
        assertEquals(Boolean.TRUE, ok.get(0).get("success"));

        // One cent over the 1000 balance fails with an error message that mentions 1000.
        List<Map<String, Object>> over = service.check(bills(fx.bill("1000.01")), "submit");
        assertEquals(Boolean.FALSE, over.get(0).get("success"));
        assertEquals("error", over.get(0).get("messageType"));
        assertTrue(String.valueOf(over.get(0).get("message")).contains("1000"));

        // A save op returns no result at all, even for 5000.
        assertTrue(service.check(bills(fx.bill("5000")), "save").isEmpty());
    }

    @Test
    public void billsOfOneCallCountTogetherAndTheBillsOwnOccupationIsAvailable() {
        // Bills in one call add up: 600 passes, but the second 600 makes 1200, which exceeds 1000.
        List<Map<String, Object>> results = service.check(bills(fx.bill("600"), fx.bill("600")), "submit");
        assertEquals(Boolean.TRUE, results.get(0).get("success"));
        assertEquals(Boolean.FALSE, results.get(1).get("success"));

        DynamicObject bill = fx.bill("600");
        service.update(bills(bill), "submit");
        bill.getDynamicObjectCollection("billentry").get(0).set("amount", new BigDecimal("1000"));
        // After the submit the balance is 400, but the bill's own 600 counts as free again, so 400
        // + 600 = 1000 covers the new amount.
        assertEquals(Boolean.TRUE, service.check(bills(bill), "submit").get(0).get("success"));
    }

    @Test
    public void schemeCoversOnlyItsOrgsItsCurrencyAndArchivesOfToday() {
        // Each of the three cases below passes at 5000 only because the scheme does not apply to
        // it: another org, a USD bill under single-currency control, and an archive whose end date
        // is two days past.
        DynamicObject otherOrgBill = fx.bill("5000");
        otherOrgBill.set("org", save(obj("bos_org", "id", CreditFixture.OTHER_ORG)));
        assertEquals(Boolean.TRUE, service.check(bills(otherOrgBill), "submit").get(0).get("success"));

        assertEquals(Boolean.TRUE, service.check(bills(fx.bill("sm_salorder", fx.usd, "5000")), "submit").get(0).get("success"));

        DynamicObject expired = CreditFixture.load(fx.archive);
        expired.set("enddate", new Date(System.currentTimeMillis() - 2 * CreditFixture.DAY));
        save(expired);
        assertEquals(Boolean.TRUE, service.check(bills(fx.bill("5000")), "submit").get(0).get("success"));
    }

    @Test
    public void multiCurrencySchemeConvertsRoundsAndFailsWithoutRate() {
        DynamicObject scheme = CreditFixture.load(fx.scheme);
        scheme.set("singlecurcontrol", false);
        save(scheme);
        DynamicObject usdBill = fx.bill("sm_salorder", fx.usd, "100.005");
        // With multi-currency control on and no USD to CNY rate stored yet, the USD bill fails.
        List<Map<String, Object>> noRate = service.check(bills(usdBill), "submit");
        assertEquals(Boolean.FALSE, noRate.get(0).get("success"));

        // Only this rate is in force today; the 9.99 rate takes effect ten days ahead, so it must
        // be ignored.
        save(obj("bd_exrate", "exratetable", fx.rateTable, "orgcur", fx.usd, "cur", fx.cny, "excval", new BigDecimal("7"),
                "effectdate", new Date(System.currentTimeMillis() - 10 * CreditFixture.DAY)));
        save(obj("bd_exrate", "exratetable", fx.rateTable, "orgcur", fx.usd, "cur", fx.cny, "excval", new BigDecimal("9.99"),
                "effectdate", new Date(System.currentTimeMillis() + 10 * CreditFixture.DAY)));
        // 1000 − 700.04 leaves 299.96.
        service.update(bills(usdBill), "submit");
        // 100.005 x 7 = 700.035, rounded half up to 700.04
        assertAmount("299.96", fx.archiveValue("balance"));
    }

    @Test
    public void updateOccupiesReplacesReleasesAndWritesNothingOnFailure() {
        DynamicObject bill = fx.bill("600");
        // A 600 submit raises reducesum to 600 and leaves a balance of 400.
        service.update(bills(bill), "submit");
        assertAmount("600", fx.archiveValue("reducesum"));
        assertAmount("400", fx.archiveValue("balance"));

        bill.getDynamicObjectCollection("billentry").get(0).set("amount", new BigDecimal("800"));
        // The audit replaces the bill's journal instead of adding one, so the balance is 1000 −
        // 800 = 200.
        service.update(bills(bill), "audit");
        assertEquals(1, journals().length);
        assertAmount("200", fx.archiveValue("balance"));

        // A 300 bill exceeds the 200 left, and the failed update writes no journal.
        List<Map<String, Object>> failed = service.update(bills(fx.bill("300")), "submit");
        assertEquals(Boolean.FALSE, failed.get(0).get("success"));
        assertEquals(1, journals().length);

        // Unsubmit removes the bill's journal and restores the full 1000.
        service.update(bills(bill), "unsubmit");
        assertEquals(0, journals().length);
        assertAmount("1000", fx.archiveValue("balance"));
    }

    @Test
    public void updateAndReturnLockThenFinishDeletesTheKeptJournals() {
        DynamicObject bill = fx.bill("600");
        service.update(bills(bill), "submit");
        bill.getDynamicObjectCollection("billentry").get(0).set("amount", new BigDecimal("700"));

        // The locked update returns the check results together with one lock key, formed as
        // CCM:CREDIT:UPDATE: plus the bill id.
        Map<String, List> result = service.updateAndReturnLock(bills(bill), "audit");
        assertEquals(Boolean.TRUE, ((Map<?, ?>) result.get("checkResults").get(0)).get("success"));
        assertEquals(Collections.singletonList("CCM:CREDIT:UPDATE:" + bill.getPkValue()), result.get("lockKeys"));
        // The old 600 journal is kept beside the new 700 one, but only the 700 one counts: 1000 −
        // 700 = 300.
        assertEquals(2, journals().length);
        assertAmount("300", fx.archiveValue("balance"));

        // Finishing with the lock key deletes the kept 600 journal; one journal of 700 stays and
        // the balance does not move.
        service.execUpdateAndReleaseLocks((String) result.get("lockKeys").get(0), null);
        assertEquals(1, journals().length);
        assertAmount("700", journals()[0].getBigDecimal("amount"));
        assertAmount("300", fx.archiveValue("balance"));
    }

    @Test
    public void rollbackReversesTheCallsJournalsOrAddsTheKeptOnesBack() {
        DynamicObject bill = fx.bill("600");
        String traceId = RequestContext.get().getTraceId();
        service.update(bills(bill), "submit");
        // Rolling back the submit for its own trace id removes its journal and returns the balance
        // to 1000.
        service.rollbackCreditJournal(Collections.singletonList((Long) bill.getPkValue()), "submit", traceId);
        assertEquals(0, journals().length);
        assertAmount("1000", fx.archiveValue("balance"));

        service.update(bills(bill), "submit");
        // A new trace id gives the locked audit call its own trace, and the rollback below names
        // that trace.
        RequestContext.get().setTraceId(traceId + "-2");
        service.updateAndReturnLock(bills(bill), "audit");
        assertAmount("400", fx.archiveValue("balance"));
        // Rolling back the locked audit puts the kept 600 journal back into the balance, beside
        // the new one: 1000 − 600 − 600 = −200.
        service.rollbackCreditJournal(Collections.singletonList((Long) bill.getPkValue()), "audit", traceId + "-2");
        // the kept journal of 600 counts again beside the new one
        assertAmount("-200", fx.archiveValue("balance"));
        // No deletejournal_ entry for that trace is left in the ccm app cache after the rollback.
        assertNull(AppCache.get("ccm").get("deletejournal_" + traceId + "-2", String.class));
    }

    @Test
    public void rollbackThatCannotLockEveryKeyChangesNothingAndReleasesTheOthers() throws Exception {
        DynamicObject bill = fx.bill("600");
        String traceId = RequestContext.get().getTraceId();
        service.update(bills(bill), "submit");
        // This second journal, with the same trace, op and bill, is on dimension value 404, so the
        // rollback needs a second lock key. It is saved directly, so the balance stays at 400.
        save(obj("ccm_journal", "traceid", traceId, "op", "submit", "mainbillid", bill.getPkValue(), "scheme", fx.scheme,
                "dimensionvalue", "404", "archiveid", fx.archive.getPkValue(), "direction", "REDUCE", "amount", BigDecimal.ONE));
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        FutureTask<Void> holder = new FutureTask<>(() -> {
            // The other thread takes the scheme id:404 key, the one that the extra journal needs.
            DLock lock = DLock.createReentrant(fx.scheme.getPkValue() + ":404");
            // tryLock(0L) does not wait, and the held latch is counted down after it.
            lock.tryLock(0L);
            held.countDown();
            done.await();
            lock.unlock();
            return null;
        });
        new Thread(holder).start();
        // Waiting on held ensures that the rollback runs only while the other thread holds the
        // key.
        held.await();
        try {
            service.rollbackCreditJournal(Collections.singletonList((Long) bill.getPkValue()), "submit", traceId);
            fail("rolled back without the lock");
        } catch (KDBizException e) {
            assertEquals(2, journals().length);
            // The failed rollback leaves both journals and the balance of 400 untouched.
            assertAmount("400", fx.archiveValue("balance"));
        } finally {
            // Counting down in finally lets the holder thread unlock and end even when an
            // assertion fails.
            done.countDown();
        }
        // The customer key, which the rollback could lock, must be free again for another thread
        // after the failure.
        assertTrue(CreditFixture.otherThreadCanLock(fx.scheme.getPkValue() + ":" + fx.customer.getPkValue()));
    }

    @Test
    public void aCallThatKeepsNothingLeavesNoEarlierKeptJournalsToDelete() {
        DynamicObject bill = fx.bill("600");
        String traceId = RequestContext.get().getTraceId();
        service.update(bills(bill), "submit");
        bill.getDynamicObjectCollection("billentry").get(0).set("amount", new BigDecimal("650"));
        // The audit to 650 keeps the 600 journal, and it is then rolled back under the submit's
        // trace id.
        service.updateAndReturnLock(bills(bill), "audit");
        service.rollbackCreditJournal(Collections.singletonList((Long) bill.getPkValue()), "audit", traceId);

        // The check op keeps nothing, so finishing its lock must not delete any earlier kept
        // journal; both journals stay and 1000 − 600 − 650 = −250.
        Map<String, List> result = service.updateAndReturnLock(bills(bill), "check");
        service.execUpdateAndReleaseLocks((String) result.get("lockKeys").get(0), null);
        assertEquals(2, journals().length);
        assertAmount("-250", fx.archiveValue("balance"));
    }

    @Test
    public void reduceAndIncreaseQuotaWriteJournalsWithoutCheck() {
        // reduceQuota writes its journal without checking, so 1500 takes the balance to −500.
        service.reduceQuota(bills(fx.bill("1500")), "submit");
        assertAmount("-500", fx.archiveValue("balance"));
        // increaseQuota adds 200 to increasesum, and the balance goes from −500 to −300.
        service.increaseQuota(bills(fx.bill("200")), "unsubmit");
        assertAmount("200", fx.archiveValue("increasesum"));
        assertAmount("-300", fx.archiveValue("balance"));
        assertEquals(2, journals().length);
    }

    @Test
    public void queryBalanceOfABillAndOfASchemeAndValues() {
        DynamicObject bill = fx.bill("250");
        service.update(bills(bill), "submit");
        // The one balance row gives the archive balance of 750 and the bill's own 250.
        List<Map<String, Object>> balances = service.queryBalanceNew(bill);
        assertEquals(1, balances.size());
        assertAmount("750", balances.get(0).get("balance"));
        assertAmount("250", balances.get(0).get("amount"));
        assertEquals("S1", service.queryBalance(bill).get(0).getSchemeNumber());

        String customer = String.valueOf(fx.customer.getPkValue());
        // Only the customer value has an archive under the scheme, so the unknown 404 adds no row.
        List<Map<String, Object>> byScheme = service.queryBalancebySchemeNew((Long) fx.scheme.getPkValue(),
                new HashSet<>(Arrays.asList(customer, "404")));
        assertEquals(1, byScheme.size());
        assertEquals(fx.archive.getPkValue(), service.queryBalancebyScheme((Long) fx.scheme.getPkValue(),
                Collections.singleton(customer)).get(0).getArchiveId());
    }

    @Test
    public void rebuildJournalsAllOrOnlyTheGivenSchemes() {
        DynamicObject bill = fx.bill("100");
        // The same bill reduced twice gives two journals, and 1000 − 100 − 100 = 800.
        service.reduceQuota(bills(bill), "submit");
        service.reduceQuota(bills(bill), "submit");
        assertAmount("800", fx.archiveValue("balance"));

        // Rebuilding leaves a single journal for the bill, and the balance becomes 900.
        service.rebuildJournal(bills(bill), "submit");
        assertEquals(1, journals().length);
        assertAmount("900", fx.archiveValue("balance"));

        Map<String, Object> otherScheme = new HashMap<>();
        otherScheme.put("schemeids", Collections.singletonList(404L));
        // Rebuilding only scheme 404 leaves this scheme's journal as it is.
        service.rebuildJournals(bills(bill), "submit", otherScheme);
        assertEquals(1, journals().length);

        service.reduceQuota(bills(bill), "submit");
        Map<String, Object> thisScheme = new HashMap<>();
        thisScheme.put("schemeids", Collections.singletonList(fx.scheme.getPkValue()));
        // Listing this scheme's id rebuilds it, bringing the third journal back down to one; the
        // null options on the next call rebuild every scheme.
        service.rebuildJournals(bills(bill), "submit", thisScheme);
        assertEquals(1, journals().length);
        service.rebuildJournals(bills(bill), "submit", null);
        assertAmount("900", fx.archiveValue("balance"));
    }

    @Test
    public void sumsOfJournalsPerRoleValueAndQuotaType() {
        service.reduceQuota(bills(fx.bill("300")), "submit");
        service.increaseQuota(bills(fx.bill("100")), "unsubmit");
        // The day and overdueamt journals are saved directly for the customer, so they appear only
        // in their own sums.
        save(obj("ccm_journal", "roletype0", "bd_customer", "role0", fx.customer.getPkValue(), "quotatype", "day",
                "direction", "REDUCE", "amount", new BigDecimal("30")));
        save(obj("ccm_journal", "roletype0", "bd_customer", "role0", fx.customer.getPkValue(), "quotatype", "overdueamt",
                "direction", "REDUCE", "amount", new BigDecimal("5")));
        List<String> values = Arrays.asList(String.valueOf(fx.customer.getPkValue()), "404");
        List<Map<String, Object>> sums = service.queryAmountSum("bd_customer", values);
        // Results follow the order of the values: the customer nets 300 − 100 = 200 and excludes
        // the day and overdue journals, while 404 sums to 0.
        assertAmount("200", sums.get(0).get("amount"));
        assertAmount("0", sums.get(1).get("amount"));
        assertAmount("30", service.queryDaySum("bd_customer", values).get(0).get("amount"));
        assertAmount("5", service.queryOverdueAmt("bd_customer", values).get(0).get("amount"));
    }

    @Test
    public void creditFieldsOfAnEntity() {
        // With both parameters off, sm_salorder yields exactly these five fields.
        assertEquals(new HashSet<>(Arrays.asList("org", "settlecurrency", "customer", "billentry.amount", "billno")),
                service.getCreditEntityConfigField("sm_salorder"));

        save(obj("ccm_entityconfig", "id", "ccm_achive_privilege"));
        // Registering ccm_achive_privilege alone does not add the source bill fields.
        assertFalse(service.getCreditEntityConfigField("ccm_achive_privilege").contains("srcbillid"));
        // After setParams(false, true), the archive entity gains its source fields and sm_salorder
        // gains the row status and line type fields.
        CreditFixture.setParams(false, true);
        assertTrue(service.getCreditEntityConfigField("ccm_achive_privilege").containsAll(
                Arrays.asList("dimensionvalue", "srcbillentity", "srcbillno", "srcbillid", "applydate")));
        assertTrue(service.getCreditEntityConfigField("sm_salorder").containsAll(
                Arrays.asList("rowclosestatus", "rowterminatestatus", "linetype")));
    }

    @Test(expected = KDBizException.class)
    public void creditFieldsOfAnUnregisteredEntityFail() {
        // An entity with no ccm_entityconfig entry raises KDBizException.
        service.getCreditEntityConfigField("sm_unknown");
    }

    @Test
    public void checkResultHandlerName() {
        // With no CheckResultHandler config the name is an empty string, and a stored value comes
        // back trimmed.
        assertEquals("", service.getExtCheckHandlerName());
        save(obj("ccm_globalconfig", "key", "CheckResultHandler", "value", "  my.Handler "));
        assertEquals("my.Handler", service.getExtCheckHandlerName());
    }
}
