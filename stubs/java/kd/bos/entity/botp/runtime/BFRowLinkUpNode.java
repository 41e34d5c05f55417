// Stand-in for the host platform: for each source row of a row, that source row's own node.
package kd.bos.entity.botp.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

public class BFRowLinkUpNode {

    private final Map<BFRowId, BFRowLinkUpNode> sNodes = new LinkedHashMap<>();

    public Map<BFRowId, BFRowLinkUpNode> getSNodes() {
        return sNodes;
    }
}
