/*
 * Builds a fresh data set for each credit test. The constructor clears the DataStore, fixes the
 * request's org and trace id, and switches both new-credit parameters off. It then saves the
 * master data, a customer-credit scheme scoped to ORG with one archive, and the sales-order credit
 * registration with its strategy. Tests then create bills with bill(), read stored archive figures
 * through archiveValue() and toggle the engine with setParams(). The static helpers obj() and
 * save() build a DynamicObject from alternating property names and values and persist it, and
 * load() rereads a saved object by its key and entity name. Because the constructor clears the
 * store first, each test builds its own fixture before it touches any data.
 */
package kd.scmc.ccm.mservice;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.FutureTask;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Host data for the tests: an org, two currencies with a rate table, a customer, a customer-credit
 * scheme (single currency CNY, org ORG) with an archive of quota 1000 valid today, and the sales
 * order registered for credit control with its strategy.
 */
public class CreditFixture {

    public static final long ORG = 1L;
    public static final long OTHER_ORG = 2L;
    /**
     * Milliseconds in one day. The archive runs from one DAY before construction to one DAY after
     * it, so it is valid while the test runs.
     */
    static final long DAY = 24L * 3600 * 1000;

    public DynamicObject org;
    public DynamicObject cny;
    public DynamicObject usd;
    public DynamicObject rateTable;
    public DynamicObject customer;
    public DynamicObject dimension;
    public DynamicObject scheme;
    public DynamicObject archive;
    /**
     * Counter behind the bill numbers SO-1, SO-2 and so on. It belongs to one fixture instance and
     * restarts with each new fixture.
     */
    private int billNo;

    public CreditFixture() {
        // Clearing first makes every fixture start from an empty store, so rows saved by an
        // earlier test cannot show up in queries that load all rows of an entity.
        DataStore.clear();
        RequestContext.get().setOrgId(ORG);
        // A new trace id for each fixture. The rollback test passes the current trace id back to
        // the service.
        RequestContext.get().setTraceId(UUID.randomUUID().toString());
        // Both switches start off. NewCreditControlTest turns usenewcreditctl on again after
        // building the fixture.
        setParams(false, false);
        org = save(obj("bos_org", "id", ORG, "number", "ORG1"));
        cny = save(obj("bd_currency", "number", "CNY", "amtprecision", 2));
        usd = save(obj("bd_currency", "number", "USD", "amtprecision", 2));
        rateTable = save(obj("bd_exratetable", "number", "RT"));
        customer = save(obj("bd_customer", "number", "C1"));
        dimension = save(obj("ccm_dimension", "number", "CUSTOMER", "roletype", "bd_customer"));
        DynamicObject checkType = save(obj("ccm_checktype", "number", "KZFW001"));
        // The scheme is built unsaved so that its org entry row can be added before the single
        // save.
        scheme = obj("ccm_scheme", "number", "S1", "name", "客户额度", "status", "C", "enable", true, "orgscope", "ORG",
                "mainorg", org, "dimension", dimension, "currency", cny, "singlecurcontrol", true,
                "exratetable", rateTable, "checktype", checkType);
        scheme.getDynamicObjectCollection("orgentry").add(obj("ccm_scheme_org", "org", org));
        save(scheme);
        // Quota and balance both start at 1000 with zero sums. Every test measures credit
        // movements as changes of this stored balance.
        archive = archive(scheme, new BigDecimal("1000"), new Date(System.currentTimeMillis() - DAY),
                new Date(System.currentTimeMillis() + DAY));
        // Each selector pairs a bill field with the type it supplies. There are four, and the
        // query test counts them and reads the third, the customer one.
        DynamicObject config = obj("ccm_entityconfig", "id", "sm_salorder");
        String[][] selectors = {{"org", "org"}, {"settlecurrency", "currency"}, {"customer", "bd_customer"},
                {"billentry.amount", "amount"}};
        for (String[] selector : selectors) {
            config.getDynamicObjectCollection("selectors").add(obj("ccm_entityconfig_selector", "field", selector[0], "type", selector[1]));
        }
        save(config);
        // The operation keys listed here are the ones the tests drive: submit and audit take
        // credit, and rowclose, rowunclose and bizunclose act on closed rows.
        save(obj("ccm_billstrategy", "entityid", "sm_salorder", "status", "C", "reduceops", "submit,audit",
                "increaseops", "unsubmit", "checkops", "check", "closeops", "rowclose", "uncloseops", "rowunclose,bizunclose"));
    }

    /** Sets the new-credit switches of the app parameters for ORG. */
    public static void setParams(boolean isNewCredit, boolean useNewCreditCtl) {
        Map<String, Object> params = new HashMap<>();
        params.put("isnewcredit", isNewCredit);
        params.put("usenewcreditctl", useNewCreditCtl);
        // The switches are saved for ORG only.
        SystemParamServiceHelper.saveAppParameter(new AppParam("0N6JIY2ETSPF", "15", ORG, 0L), params);
    }

    /**
     * Saves an archive of the fixture's customer for the given scheme. Its balance starts equal to
     * the quota and both sums start at zero.
     */
    public DynamicObject archive(DynamicObject forScheme, BigDecimal quota, Date begin, Date end) {
        return save(obj("ccm_archive", "scheme", forScheme, "dimensionvalue", String.valueOf(customer.getPkValue()),
                "role0", customer.getPkValue(), "roletype0", "bd_customer", "archivetype", "normal", "begindate", begin,
                "enddate", end, "quota", quota, "increasesum", BigDecimal.ZERO, "reducesum", BigDecimal.ZERO, "balance", quota));
    }

    /** A saved sales order of this fixture's org, CNY and customer, one entry row per amount. */
    public DynamicObject bill(String... amounts) {
        return bill("sm_salorder", cny, amounts);
    }

    /**
     * Each amount string becomes one row with close and terminate status A. A test marks a row
     * closed by setting rowclosestatus to B.
     */
    public DynamicObject bill(String entity, DynamicObject currency, String... amounts) {
        DynamicObject bill = obj(entity, "billno", "SO-" + (++billNo), "org", org, "settlecurrency", currency,
                "customer", customer);
        for (String amount : amounts) {
            bill.getDynamicObjectCollection("billentry").add(obj(entity + "_entry", "amount", new BigDecimal(amount),
                    "rowclosestatus", "A", "rowterminatestatus", "A"));
        }
        return save(bill);
    }

    /** The archive's stored value of a property. */
    public BigDecimal archiveValue(String prop) {
        // Reloads the archive rather than reading the field held in memory, because the services
        // change the stored archive, not this instance.
        return load(archive).getBigDecimal(prop);
    }

    public static DynamicObject load(DynamicObject obj) {
        return BusinessDataServiceHelper.loadSingleFromCache(obj.getPkValue(), obj.getDataEntityType().getName());
    }

    /** Whether a thread other than the caller's can take the lock of that key at once. */
    public static boolean otherThreadCanLock(String key) throws Exception {
        // Runs in a new thread because the lock is reentrant: the test thread could re-take a lock
        // it holds itself. The result is whether tryLock succeeded within 100 ms.
        FutureTask<Boolean> task = new FutureTask<>(() -> {
            DLock lock = DLock.createReentrant(key);
            boolean locked = lock.tryLock(100L);
            lock.unlock();
            return locked;
        });
        new Thread(task).start();
        return task.get();
    }

    public static DynamicObject obj(String entity, Object... values) {
        DynamicObject obj = new DynamicObject(entity);
        // Values come as name/value pairs. An odd-length array throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    public static DynamicObject save(DynamicObject obj) {
        // Returns the same instance so that the call can be nested inside another expression.
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }
}
