// Stand-in for the host platform: an upgrade plug-in that the host calls before its SQL runs.
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
