// Stand-in for the host platform: one entry row of a bill, as BOTP links name it.
package kd.bos.entity.botp.runtime;

import java.util.Objects;

public class BFRowId {

    private final long mainTableId;
    private final long billId;
    private final long entryId;

    public BFRowId(long mainTableId, long billId, long entryId) {
        this.mainTableId = mainTableId;
        this.billId = billId;
        this.entryId = entryId;
    }

    public long getMainTableId() {
        return mainTableId;
    }

    public long getBillId() {
        return billId;
    }

    public long getEntryId() {
        return entryId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BFRowId)) {
            return false;
        }
        BFRowId other = (BFRowId) o;
        return mainTableId == other.mainTableId && billId == other.billId && entryId == other.entryId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mainTableId, billId, entryId);
    }
}
