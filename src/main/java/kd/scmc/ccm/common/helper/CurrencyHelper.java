/*
 * Finds the rate in force on a given date between two currencies of one rate table: it loads every
 * matching bd_exrate row and keeps the one with the latest effective date not after that date.
 */
package kd.scmc.ccm.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 币种汇率
 */
public class CurrencyHelper {

    /**
     * 取汇率表中原币到目标币在指定日期生效的汇率
     * @return 同一币种为1，没有生效的汇率时为null
     */
    public static BigDecimal getExChangeRate(Long srcCurId, Long tarCurId, Long exRateTableId, Date date) {
        // Equal ids return 1 without a query; a null source id always goes to the lookup.
        if (srcCurId != null && srcCurId.equals(tarCurId)) {
            return BigDecimal.ONE;
        }
        DynamicObject[] rates = BusinessDataServiceHelper.load("bd_exrate", "excval,effectdate", new QFilter[] {
                new QFilter("exratetable", "=", exRateTableId), new QFilter("orgcur", "=", srcCurId),
                new QFilter("cur", "=", tarCurId)});
        DynamicObject latest = null;
        for (DynamicObject rate : rates) {
            Date effectDate = rate.getDate("effectdate");
            // A rate effective exactly on the date counts; with rates effective 10 days before and
            // 10 days after, the earlier one wins. On equal effective dates the first loaded row
            // is kept, because after is strict.
            if (!effectDate.after(date) && (latest == null || effectDate.after(latest.getDate("effectdate")))) {
                latest = rate;
            }
        }
        return latest == null ? null : latest.getBigDecimal("excval");
    }
}
