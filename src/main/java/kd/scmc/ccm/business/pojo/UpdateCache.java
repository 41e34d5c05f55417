/*
 * Describes a pending credit update: the journal ids to act on, the action to take on them, each
 * archive's final figures and the lock keys still held.
 */
package kd.scmc.ccm.business.pojo;

import java.util.List;

/**
 * 信控更新待提交的内容：待删除的流水、档案的最终值和已申请的锁
 */
public class UpdateCache {

    /**
     * Set to "delete" by the update service, meaning the listed journal ids are to be removed.
     */
    private String opJournal;
    private List<String> journalIdList;
    private List<SimpleArchiveInfo> archiveInfos;
    /**
     * Keys in "schemeId:dimensionValue" form that are held until this entry is handled.
     */
    private List<String> successfulLockKeys;

    public String getOpJournal() {
        return opJournal;
    }

    public void setOpJournal(String opJournal) {
        this.opJournal = opJournal;
    }

    public List<String> getJournalIdList() {
        return journalIdList;
    }

    public void setJournalIdList(List<String> journalIdList) {
        this.journalIdList = journalIdList;
    }

    public List<SimpleArchiveInfo> getArchiveInfos() {
        return archiveInfos;
    }

    public void setArchiveInfos(List<SimpleArchiveInfo> archiveInfos) {
        this.archiveInfos = archiveInfos;
    }

    public List<String> getSuccessfulLockKeys() {
        return successfulLockKeys;
    }

    public void setSuccessfulLockKeys(List<String> successfulLockKeys) {
        this.successfulLockKeys = successfulLockKeys;
    }
}
