/*
 * Selects, for row close and row unclose operations, the amount-entry rows whose close status
 * matches the operation, using the bill strategy to classify the operate key.
 */
package kd.scmc.ccm.business.ext;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.service.CreditService;

/**
 * 行操作（行关闭、行反关闭）的信控分录处理
 */
public class RowOpServiceManager {

    /**
     * 行关闭只保留已关闭（B）的行，行反关闭只保留未关闭（A）的行，销售订单另外排除已终止（B）的行
     * @param bills 业务单据数据
     * @param opKey 业务操作标识
     * @return 需要保留的分录，非行关闭、行反关闭操作为null
     */
    public static NeedKeepEntryInfo getNeedKeepLinesIds(DynamicObject[] bills, String opKey) {
        if (bills == null || bills.length == 0) {
            return null;
        }
        CreditService engine = new CreditService();
        String entityKey = bills[0].getDataEntityType().getName();
        String opType = engine.getOperationType(entityKey, opKey);
        // Close keeps rows already closed ("B") and unclose keeps rows still open ("A"); any other
        // operation type, including null, returns null.
        String keepStatus = CreditService.OP_CLOSE.equals(opType) ? "B" : CreditService.OP_UNCLOSE.equals(opType) ? "A" : null;
        if (keepStatus == null) {
            return null;
        }
        String entryKey = engine.getAmountEntryKey(entityKey);
        Set<Long> entryIds = new HashSet<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                // For example, an open row of sm_salorder with rowterminatestatus "B" is left out
                // on unclose, while the same row on another entity is kept.
                if (keepStatus.equals(row.getString("rowclosestatus"))
                        && !("sm_salorder".equals(entityKey) && "B".equals(row.getString("rowterminatestatus")))) {
                    entryIds.add(row.getLong("id"));
                }
            }
        }
        // The id set may be empty when no row matches; the result is still returned rather than
        // null.
        NeedKeepEntryInfo info = new NeedKeepEntryInfo();
        info.setEntryKey(entryKey);
        info.setEntryIds(entryIds);
        return info;
    }
}
