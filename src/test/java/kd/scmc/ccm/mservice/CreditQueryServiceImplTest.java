/*
 * Tests the map-in, map-out query API of CreditQueryServiceImpl against a fresh CreditFixture,
 * covering the registered entity config, the schemes reachable from an org, and archive balances.
 * Each query takes a map built by params() and answers either with a result key or with an
 * errormsg entry, and each test checks both outcomes.
 */
package kd.scmc.ccm.mservice;

import static kd.scmc.ccm.mservice.CreditFixture.obj;
import static kd.scmc.ccm.mservice.CreditFixture.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * External credit queries through CreditQueryServiceImpl.
 */
public class CreditQueryServiceImplTest {

    private CreditFixture fx;
    private final CreditQueryServiceImpl service = new CreditQueryServiceImpl();

    @Before
    public void setUp() {
        fx = new CreditFixture();
    }

    /**
     * Builds a map from alternating keys and values, as CreditFixture.obj does for entities.
     */
    private static Map<String, Object> params(Object... values) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < values.length; i += 2) {
            params.put((String) values[i], values[i + 1]);
        }
        return params;
    }

    @Test
    public void entityConfigOfARegisteredEntityOrAnError() {
        Map<String, Object> config = service.queryEntityConfig(params("entityKey", "sm_salorder"));
        List<?> selectors = (List<?>) config.get("selectors");
        // Four selectors, as the fixture registers them. Index 2 is the customer selector.
        assertEquals(4, selectors.size());
        assertEquals("bd_customer", ((Map<?, ?>) selectors.get(2)).get("type"));

        // An unregistered key yields an errormsg that names the key. A blank key also yields an
        // errormsg.
        assertTrue(String.valueOf(service.queryEntityConfig(params("entityKey", "sm_unknown")).get("errormsg"))
                .contains("sm_unknown"));
        assertTrue(service.queryEntityConfig(params("entityKey", " ")).containsKey("errormsg"));
    }

    @Test
    public void schemesOfAnOrgWithinTheirScope() {
        List<?> schemes = (List<?>) service.queryCreditScheme(params("entityKey", "sm_salorder", "orgId", CreditFixture.ORG)).get("schemes");
        assertEquals(1, schemes.size());
        Map<?, ?> scheme = (Map<?, ?>) schemes.get(0);
        assertEquals("customer", scheme.get("field"));
        assertEquals("bd_customer", scheme.get("roletype"));

        // OTHER_ORG is not in the scheme's org entry, so no scheme is found. sm_delivernotice is
        // registered with no selectors and is also expected to yield an empty list.
        assertTrue(((List<?>) service.queryCreditScheme(params("entityKey", "sm_salorder", "orgId", CreditFixture.OTHER_ORG))
                .get("schemes")).isEmpty());
        save(obj("ccm_entityconfig", "id", "sm_delivernotice"));
        assertTrue(((List<?>) service.queryCreditScheme(params("entityKey", "sm_delivernotice", "orgId", CreditFixture.ORG))
                .get("schemes")).isEmpty());
        // Leaving out orgId produces an errormsg.
        assertTrue(service.queryCreditScheme(params("entityKey", "sm_salorder")).containsKey("errormsg"));
    }

    @Test
    public void balancesOfTheItemsThatHaveAnArchive() {
        // Of the three items, only the first matches an archive. The plain string and the unknown
        // customer key 404 are left out of the balances.
        List<Object> items = Arrays.asList(params("schemeId", fx.scheme.getPkValue(), "dimensionValue", fx.customer.getPkValue()),
                "not a map", params("schemeId", fx.scheme.getPkValue(), "dimensionValue", 404L));
        List<?> balances = (List<?>) service.queryCreditBalance(params("schemes", items)).get("balances");
        assertEquals(1, balances.size());
        assertEquals(fx.archive.getPkValue(), ((Map<?, ?>) balances.get(0)).get("archiveId"));

        // A list whose only item is not a map produces an errormsg.
        assertTrue(service.queryCreditBalance(params("schemes", Collections.singletonList("x"))).containsKey("errormsg"));
    }
}
