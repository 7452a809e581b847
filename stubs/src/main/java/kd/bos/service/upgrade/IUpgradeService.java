// Stand-in for the host platform: an upgrade step run before and after an upgrade's SQL file.
package kd.bos.service.upgrade;

public interface IUpgradeService {
    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult r = new UpgradeResult();
        r.setSuccess(true);
        return r;
    }

    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult r = new UpgradeResult();
        r.setSuccess(true);
        return r;
    }
}
