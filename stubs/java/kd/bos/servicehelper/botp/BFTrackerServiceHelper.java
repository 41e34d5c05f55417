// Stand-in for the host platform: BOTP link tracking. Links are host data kept in the store as
// "botp_link" objects {stableid, sbillid, sentryid, ttableid, tbillid, tentryid}, table ids as
// "botp_tabledefine" objects {id, entitynumber}.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BFTrackerServiceHelper {

    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entityNumber, String entryKey, Long[] billIds,
                                                        Long[] entryIds, OperateOption option) {
        List<Object> tableIds = new ArrayList<>();
        for (DynamicObject define : DataStore.query("botp_tabledefine",
                new QFilter("entitynumber", "=", entityNumber).toArray())) {
            tableIds.add(define.getPkValue());
        }
        Set<BFRowId> rows = new LinkedHashSet<>();
        for (DynamicObject link : DataStore.query("botp_link", new QFilter[] {new QFilter("ttableid", "in", tableIds),
                new QFilter("tbillid", "in", Arrays.asList(billIds)), new QFilter("tentryid", "in", Arrays.asList(entryIds))})) {
            rows.add(new BFRowId(link.getLong("ttableid"), link.getLong("tbillid"), link.getLong("tentryid")));
        }
        List<BFRowLinkUpNode> nodes = new ArrayList<>();
        for (BFRowId row : rows) {
            nodes.add(node(row));
        }
        return nodes;
    }

    private static BFRowLinkUpNode node(BFRowId row) {
        BFRowLinkUpNode node = new BFRowLinkUpNode();
        for (DynamicObject link : DataStore.query("botp_link", new QFilter[] {
                new QFilter("ttableid", "=", row.getMainTableId()), new QFilter("tbillid", "=", row.getBillId()),
                new QFilter("tentryid", "=", row.getEntryId())})) {
            BFRowId source = new BFRowId(link.getLong("stableid"), link.getLong("sbillid"), link.getLong("sentryid"));
            node.getSNodes().put(source, node(source));
        }
        return node;
    }
}
