/*
 * Drives two upgrade plug-ins, CreditCRHandlerUpgradeService and
 * OpBizRuleForSysPreClsUpgradePlugin, against in-memory databases keyed by route name. Each test
 * seeds rows, calls the plug-in as the host would, then reads the outcome back through column,
 * which collects the column aliased v from every result row. setUp runs before each test and
 * empties the shared tables, because the in-memory databases outlive a single test.
 */
package kd.scmc.ccm.mservice.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * The upgrade plug-ins as the host calls them, on the stand-in database routes.
 */
public class UpgradePluginTest {

    /**
     * Each route name selects its own database; the dot in sys.meta is turned into an underscore
     * in the connection URL.
     */
    private static final DBRoute SCM = new DBRoute("scm");
    private static final DBRoute AP = new DBRoute("ap");
    private static final DBRoute META = new DBRoute("sys.meta");

    @Before
    public void setUp() {
        DB.execute(SCM, "delete from t_ccm_globalconfig");
        DB.execute(SCM, "delete from t_ccm_billstrategy");
        // The AP table is dropped rather than emptied, so failsWithoutTheApTable sees it missing
        // and every test that needs it creates it.
        DB.execute(AP, "drop table if exists t_ap_stdconfig");
        DB.execute(META, "delete from T_META_OPBIZRULESET");
        DB.execute(META, "delete from T_META_OPBIZRULESETENTRY");
    }

    /**
     * H2 reports an unquoted alias as V, and the lookup by "v" still matches because Row compares
     * column names case-insensitively.
     */
    private static List<String> column(DBRoute route, String sql, Object... params) {
        List<String> values = new ArrayList<>();
        for (Row row : DB.queryDataSet("test", route, sql, params)) {
            values.add(row.getString("v"));
        }
        return values;
    }

    private static List<String> handlers() {
        return column(SCM, "select fvalue v from t_ccm_globalconfig where fkey = ?", "CheckResultHandler");
    }

    @Test
    public void hostCallCopiesTheNewestApHandlerOnce() throws Exception {
        DB.execute(AP, "create table t_ap_stdconfig (fid bigint, fkey varchar(50), fvalue varchar(100))");
        // The two rows share the key, and only the one with the higher fid, 2, is expected to be
        // copied.
        DB.execute(AP, "insert into t_ap_stdconfig values (?, ?, ?), (?, ?, ?)",
                1, "CheckResultHandler", "old.Handler", 2, "CheckResultHandler", "new.Handler");
        CreditCRHandlerUpgradeService service = new CreditCRHandlerUpgradeService();
        assertTrue(service.beforeExecuteSqlWithResult("1", "1", "scm", "x.sql").isSuccess());
        // The test waits at most 100 × 50 ms = 5 s for the row, so it does not rely on the copy
        // being finished when the call returns.
        for (int i = 0; i < 100 && handlers().isEmpty(); i++) {
            Thread.sleep(50L);
        }
        assertEquals(Arrays.asList("new.Handler"), handlers());

        // A second, direct run must leave exactly one handler row, not add a duplicate.
        UpgradeResult again = service.doUpdateCreditCRHandler(new UpgradeResult());
        assertTrue(again.isSuccess());
        assertEquals(1, handlers().size());
    }

    @Test
    public void failsWithoutTheApTable() {
        // The AP table was dropped in setUp, so the query fails; the error text is reported and
        // nothing is written.
        UpgradeResult result = new CreditCRHandlerUpgradeService().doUpdateCreditCRHandler(new UpgradeResult());
        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo().contains("query data field failed"));
        assertTrue(handlers().isEmpty());
    }

    @Test
    public void copiesThePropertiesValueWhenApHasNoRow() {
        DB.execute(AP, "create table t_ap_stdconfig (fid bigint, fkey varchar(50), fvalue varchar(100))");
        new CreditCRHandlerUpgradeService().doUpdateCreditCRHandler(new UpgradeResult());
        // No statement in this test writes file.Handler, so with an empty AP table the value comes
        // from inside the service.
        assertEquals(Arrays.asList("file.Handler"), handlers());
    }

    @Test
    public void addsTheMissingUpdateCreditOperationsOfSystemStrategies() {
        // Only strategies 1 and 2 have status C and fissys 1; strategy 3 is not a system strategy
        // and strategy 4 has status A, so their "other" operation must never be added.
        DB.execute(SCM, "insert into t_ccm_billstrategy (fid, fstatus, fissys, fentityid, freduceops, fincreaseops, fcloseops, funcloseops)"
                + " values (?, ?, ?, ?, ?, ?, ?, ?), (?, ?, ?, ?, ?, ?, ?, ?), (?, ?, ?, ?, ?, ?, ?, ?), (?, ?, ?, ?, ?, ?, ?, ?)",
                1, "C", "1", "sm_salorder", "submit,audit", "unsubmit", "rowclose", "rowunclose",
                2, "C", "1", "sm_delivernotice", "submit", "", "", "",
                3, "C", "0", "sm_salorder", "other", "", "", "",
                4, "A", "1", "sm_delivernotice", "other", "", "", "");
        DB.execute(META, "insert into T_META_OPBIZRULESET values (?, ?, ?)", 10, "sm_salorder", "UpdateCredit");
        DB.execute(META, "insert into T_META_OPBIZRULESETENTRY values (?, ?, ?, ?), (?, ?, ?, ?)", 10, 11, 1, "submit", 10, 12, 2, "audit");

        UpgradeResult result = new OpBizRuleForSysPreClsUpgradePlugin().beforeExecuteSqlWithResult("1", "1", "scm", "x.sql");
        assertTrue(result.isSuccess());
        // Rule set 10 already holds submit and audit at seq 1 and 2, so the three missing
        // operations of strategy 1 continue at seq 3, 4 and 5 in reduce, increase, close, unclose
        // column order.
        assertEquals(Arrays.asList("10:3:unsubmit", "10:4:rowclose", "10:5:rowunclose"), column(META,
                "select concat(FID, ':', FSEQ, ':', FOPERATIONKEY) v from T_META_OPBIZRULESETENTRY where FID = ? and FSEQ > ? order by FSEQ", 10, 2));
        // sm_delivernotice had no UpdateCredit rule set, so one is expected to be created holding
        // only submit.
        assertEquals(Arrays.asList("submit"), column(META, "select e.FOPERATIONKEY v from T_META_OPBIZRULESETENTRY e"
                + " join T_META_OPBIZRULESET r on r.FID = e.FID where r.FOBJECTTYPEID = ? and r.FOPBIZRULE = ?",
                "sm_delivernotice", "UpdateCredit"));
        // 2 seeded entries + 3 for sm_salorder + 1 for sm_delivernotice = 6.
        assertEquals(Arrays.asList("6"), column(META, "select count(*) v from T_META_OPBIZRULESETENTRY"));

        // Running the plug-in again must add nothing, so the count stays 6.
        new OpBizRuleForSysPreClsUpgradePlugin().beforeExecuteSqlWithResult("1", "1", "scm", "x.sql");
        assertEquals(Arrays.asList("6"), column(META, "select count(*) v from T_META_OPBIZRULESETENTRY"));
    }

    @Test
    public void addsAnOperationListedTwiceOnce() {
        // submit appears both as a reduce and as a close operation, yet exactly one entry is
        // expected.
        DB.execute(SCM, "insert into t_ccm_billstrategy (fid, fstatus, fissys, fentityid, freduceops, fcloseops) values (?, ?, ?, ?, ?, ?)",
                1, "C", "1", "sm_delivernotice", "submit", "submit");
        assertTrue(new OpBizRuleForSysPreClsUpgradePlugin().beforeExecuteSqlWithResult("1", "1", "scm", "x.sql").isSuccess());
        assertEquals(Arrays.asList("submit"), column(META, "select FOPERATIONKEY v from T_META_OPBIZRULESETENTRY"));
    }
}
