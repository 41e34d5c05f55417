/*
 * Tests CustomerCreditControlServiceImpl with the new-credit switches off, as the fixture leaves
 * them. It covers checkConfigByCustomer finding a scheme and archive from customer, settlement org
 * and currency; increaseByCustomer writing a ccm_journal that raises the archive; and
 * deleteJournals undoing it. Parameters are plain maps built by customerParam() and returnParam(),
 * and results are maps with successdata, faileddata and errormsg keys. returnParam() always uses
 * bill id 9, number RET-1 and operation audit, so two calls with it refer to the same bill
 * operation.
 */
package kd.scmc.ccm.mservice;

import static kd.scmc.ccm.mservice.CreditFixture.obj;
import static kd.scmc.ccm.mservice.CreditFixture.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Customer credit through CustomerCreditControlServiceImpl: the scheme check, the credit return
 * and the deletion of journals with the new-credit switch off.
 */
public class CustomerCreditControlServiceImplTest {

    private CreditFixture fx;
    private final CustomerCreditControlServiceImpl service = new CustomerCreditControlServiceImpl();

    @Before
    public void setUp() {
        fx = new CreditFixture();
    }

    /**
     * The keys arrive as Object and are cast to Long, the value type of this map.
     */
    private Map<String, Long> customerParam(long org, Object currency, Object customer) {
        Map<String, Long> param = new HashMap<>();
        param.put("customerid", (Long) customer);
        param.put("settleorgid", org);
        param.put("currencyid", (Long) currency);
        return param;
    }

    private Map<String, Object> returnParam(Object currency, String amount) {
        Map<String, Object> param = new HashMap<>();
        param.put("entity", "sm_salorder");
        param.put("customerid", fx.customer.getPkValue());
        param.put("settleorgid", CreditFixture.ORG);
        param.put("currencyid", currency);
        // A fixed bill id and number. The repeat-call test relies on them matching, and
        // deleteJournals finds the journal by this id.
        param.put("billid", 9L);
        param.put("billno", "RET-1");
        param.put("amount", new BigDecimal(amount));
        param.put("op", "audit");
        return param;
    }

    /**
     * Checks one customer and returns its errormsg, or the text "null" when the result has none.
     */
    private String errorOf(Map<String, Long> param) {
        return String.valueOf(service.checkConfigByCustomer(Collections.singletonList(param)).get("errormsg"));
    }

    @Test
    public void checkConfigFindsSchemeAndArchiveOrNamesWhatIsMissing() {
        // A matching customer, org and currency returns an empty map, meaning no error.
        assertTrue(service.checkConfigByCustomer(Collections.singletonList(
                customerParam(CreditFixture.ORG, fx.cny.getPkValue(), fx.customer.getPkValue()))).isEmpty());

        // The wrong org fails at the scheme lookup, and the message quotes the settlement org id.
        // An unknown customer fails one step later, at the archive.
        assertTrue(errorOf(customerParam(CreditFixture.OTHER_ORG, fx.cny.getPkValue(), fx.customer.getPkValue()))
                .contains("不存在可用的信控方案。(结算组织ID=“" + CreditFixture.OTHER_ORG + "”"));
        assertTrue(errorOf(customerParam(CreditFixture.ORG, fx.cny.getPkValue(), 404L)).contains("不存在可用的信用档案"));

        // Moving begindate two days ahead makes the archive not yet valid, so it is reported as
        // missing even though it exists.
        DynamicObject archive = CreditFixture.load(fx.archive);
        archive.set("begindate", new Date(System.currentTimeMillis() + 2 * CreditFixture.DAY));
        save(archive);
        assertTrue(errorOf(customerParam(CreditFixture.ORG, fx.cny.getPkValue(), fx.customer.getPkValue()))
                .contains("不存在可用的信用档案"));
    }

    @Test
    public void increaseWritesAReturnJournalOnceAndMovesTheArchive() {
        // CNY has two decimal places, so 100.005 is stored as 100.01. increasesum then becomes
        // 100.01 and the balance 1000 + 100.01 = 1100.01.
        Map<String, Object> result = service.increaseByCustomer(Collections.singletonList(returnParam(fx.cny.getPkValue(), "100.005")));
        assertEquals(1, ((Collection<?>) result.get("successdata")).size());
        DynamicObject[] journals = BusinessDataServiceHelper.load("ccm_journal", "id", null);
        assertEquals(1, journals.length);
        assertEquals("INCREASE", journals[0].getString("direction"));
        assertEquals(0, new BigDecimal("100.01").compareTo(fx.archiveValue("increasesum")));
        assertEquals(0, new BigDecimal("1100.01").compareTo(fx.archiveValue("balance")));

        // The same bill id and operation again is refused as already existing, even with a
        // different amount. No second journal is written.
        Map<String, Object> again = service.increaseByCustomer(Collections.singletonList(returnParam(fx.cny.getPkValue(), "100")));
        assertEquals(1, ((Collection<?>) again.get("faileddata")).size());
        assertTrue(String.valueOf(again.get("errormsg")).contains("单据（编号：RET-1）的操作“audit”已存在"));
        assertEquals(1, BusinessDataServiceHelper.load("ccm_journal", "id", null).length);
    }

    @Test
    public void increaseConvertsForAMultiCurrencySchemeAndFailsForAnUnknownCurrency() {
        // With single-currency control off, an amount in another currency is converted with the
        // scheme's rate table.
        DynamicObject scheme = CreditFixture.load(fx.scheme);
        scheme.set("singlecurcontrol", false);
        save(scheme);
        // A rate of 6.5 between USD and CNY, effective since yesterday so that it applies today.
        save(obj("bd_exrate", "exratetable", fx.rateTable, "orgcur", fx.usd, "cur", fx.cny, "excval", new BigDecimal("6.5"),
                "effectdate", new Date(System.currentTimeMillis() - CreditFixture.DAY)));
        service.increaseByCustomer(Collections.singletonList(returnParam(fx.usd.getPkValue(), "12.345")));
        // 12.345 rounds to 12.35 in USD, 12.35 x 6.5 = 80.275 rounds to 80.28 in CNY
        assertEquals(0, new BigDecimal("80.28").compareTo(fx.archiveValue("increasesum")));

        // Bill id 10 keeps this call apart from the earlier one with id 9, so the failure comes
        // from the unknown currency 404 and not from the duplicate check.
        Map<String, Object> unknown = returnParam(404L, "1");
        unknown.put("billid", 10L);
        Map<String, Object> result = service.increaseByCustomer(Collections.singletonList(unknown));
        assertTrue(String.valueOf(result.get("errormsg")).contains("在系统中不存在"));
    }

    @Test
    public void deleteJournalsRestoresTheArchive() {
        // Deletion is keyed by entity and bill id only. The test expects it to remove the journal,
        // reset increasesum to zero and the balance to 1000, and write one ccm_log row with source
        // API_deleteJournals.
        service.increaseByCustomer(Collections.singletonList(returnParam(fx.cny.getPkValue(), "100")));
        Map<String, Object> param = new HashMap<>();
        param.put("entity", "sm_salorder");
        param.put("billid", 9L);
        Map<String, Object> result = service.deleteJournals(Collections.singletonList(param));
        assertEquals(1, ((Collection<?>) result.get("successdata")).size());
        assertEquals(0, BusinessDataServiceHelper.load("ccm_journal", "id", null).length);
        assertEquals(0, fx.archiveValue("increasesum").signum());
        assertEquals(0, new BigDecimal("1000").compareTo(fx.archiveValue("balance")));
        DynamicObject[] logs = BusinessDataServiceHelper.load("ccm_log", "billtype,billnos,result",
                new QFilter("source", "=", "API_deleteJournals").toArray());
        assertEquals(1, logs.length);
        assertEquals("sm_salorder", logs[0].getString("billtype"));
        assertEquals("RET-1", logs[0].getString("billnos"));
        assertEquals("执行成功", logs[0].getString("result"));
    }
}
