/*
 * Names the amount entry and the ids of its rows that a row close or unclose operation keeps for
 * credit handling.
 */
package kd.scmc.ccm.business.ext;

import java.util.Set;

/**
 * 行操作需要保留的分录
 */
public class NeedKeepEntryInfo {

    private String entryKey;
    private Set<Long> entryIds;

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public Set<Long> getEntryIds() {
        return entryIds;
    }

    public void setEntryIds(Set<Long> entryIds) {
        this.entryIds = entryIds;
    }
}
