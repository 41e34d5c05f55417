// Stand-in for the host platform: the example. It does the host's part only: it puts a currency, a
// customer-credit scheme (check type KZFW001) and a customer's archive in the store, then calls
// the customer credit service as the host's service dispatch would and prints what it answers.
package kd.bos.example;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ccm.mservice.CustomerCreditControlServiceImpl;

public class CustomerCreditExample {

    public static void main(String[] args) {
        long orgId = 1L;
        DynamicObject currency = save("bd_currency", "number", "CNY", "amtprecision", 2);
        DynamicObject customer = save("bd_customer", "number", "C001");
        DynamicObject scheme = save("ccm_scheme", "number", "KH-001", "status", "C", "enable", true,
                "orgscope", "GLOBAL", "singlecurcontrol", true, "currency", currency,
                "checktype", save("ccm_checktype", "number", "KZFW001"));
        long day = 24L * 3600 * 1000;
        DynamicObject archive = save("ccm_archive", "scheme", scheme, "dimensionvalue", String.valueOf(customer.getPkValue()),
                "role0", customer.getPkValue(), "roletype0", "bd_customer", "archivetype", "normal",
                "begindate", new Date(System.currentTimeMillis() - day), "enddate", new Date(System.currentTimeMillis() + 30 * day),
                "quota", new BigDecimal("10000"), "increasesum", BigDecimal.ZERO, "reducesum", new BigDecimal("2500"),
                "balance", new BigDecimal("7500"));

        CustomerCreditControlServiceImpl service = new CustomerCreditControlServiceImpl();
        Map<String, Long> customerParam = new HashMap<>();
        customerParam.put("customerid", (Long) customer.getPkValue());
        customerParam.put("settleorgid", orgId);
        customerParam.put("currencyid", (Long) currency.getPkValue());
        System.out.println("checkConfigByCustomer: " + service.checkConfigByCustomer(Collections.singletonList(customerParam)));

        Map<String, Object> returnParam = new HashMap<>(customerParam);
        returnParam.put("entity", "ar_receivedbill");
        returnParam.put("billid", 9001L);
        returnParam.put("billno", "SK-9001");
        returnParam.put("amount", new BigDecimal("1200"));
        returnParam.put("op", "audit");
        System.out.println("increaseByCustomer: " + service.increaseByCustomer(Collections.singletonList(returnParam)));
        System.out.println("archive balance: "
                + BusinessDataServiceHelper.loadSingleFromCache(archive.getPkValue(), "ccm_archive").getBigDecimal("balance"));
    }

    private static DynamicObject newObject(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    private static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = newObject(entity, values);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }
}
