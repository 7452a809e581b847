/*
 * Reads purchased product versions from t_bas_industry_version on the meta database route,
 * selecting cosmic_bos rows and rows matching constellation_. getVersionCount counts each
 * cosmic_bos row but at most one row starting with constellation_. getVersionInfos returns the
 * first cosmic_bos row, followed by the highest version among the other selected rows. Versions
 * are ranked with versionComparator, which compares dot-separated parts as integers.
 */
package kd.bos.portal.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.service.bo.Version;

public class VersionService {
    private static Log logger = LogFactory.getLog(VersionService.class);

    /** 购买标准版 */
    public static final String COSMIC_BOS = "cosmic_bos";

    public static final String COSMIC_BIZ = "cosmic_biz";
    /** 购买云加套件ccs的前缀 */
    public static final String CCS_PREFIX = "constellation_";

    public static int getVersionCount(){
        String sql = "select fproductnumber from t_bas_industry_version where fproductnumber = 'cosmic_bos' or fproductnumber like 'constellation_%';";
        return DB.query(DBRoute.meta, sql, (resultSet)->{
            int i = 0;
            // Only the first constellation_ row adds to the count. For example, rows cosmic_bos,
            // constellation_a and constellation_b give 2.
            boolean isCcsFirstCount = true;
            while (resultSet.next()) {
                String fproductnumber = resultSet.getString("fproductnumber");
                // 多个云加套件也只记录一条
                if (fproductnumber.startsWith(CCS_PREFIX) && isCcsFirstCount) {
                    isCcsFirstCount = false;
                    i++;
                }
                else if (fproductnumber.equals(COSMIC_BOS)) {
                    i++;
                }

            }
            return i;
        });
    }

    public static List<Version> getVersionInfos(){
        String sql = "select fid, fproductnumber, fversion, fupgradetime from t_bas_industry_version where fproductnumber = 'cosmic_bos' or fproductnumber like 'constellation_%';";
        List<Version> versions = new ArrayList<>();
        try{
            List<Version> allVersion = DB.query(DBRoute.meta, sql, (resultSet -> {
                //设置集合初始长度
                List<Version> result = new ArrayList<>(resultSet.getRow());
                Version version;
                while (resultSet.next()) {
                    version = new Version();
                    version.setId(resultSet.getString("fid"));
                    version.setVersion(resultSet.getString("fversion"));
                    version.setProductNumber(resultSet.getString("fproductnumber"));
                    version.setUpgradeTime(resultSet.getDate("fupgradetime"));
                    result.add(version);
                }
                return result;
            }));
            // Only the first cosmic_bos row is taken; the break skips any later ones.
            for(Version version : allVersion){
                if(COSMIC_BOS.equals(version.getProductNumber())){
                    versions.add(version);
                    break;
                }
            }
            // With that row removed, the highest remaining version is appended, so the list holds
            // at most two entries, with cosmic_bos first when it exists.
            allVersion.removeAll(versions);
            allVersion.stream().max(versionComparator()).ifPresent(versions::add);
            return versions;
        }catch (Exception e){
            // On failure the exception is logged and whatever was collected so far is returned,
            // possibly an empty list.
            logger.info("查询发布版本信息异常...", e);
        }
        return versions;
    }

    /**
     * 遍历分隔每一个部位的版本号，比较大小
     * @return 版本号比较器
     */
    private static Comparator<Version> versionComparator(){

        // Compares parts as integers from left to right. When the shared parts tie, the longer
        // version wins only if one of its extra parts is above zero. For example, 1.2.10 beats
        // 1.2.9 at the third part, 1.2.0 equals 1.2, and 1.2 loses to 1.2.0.1.
        Comparator comparator = (Comparator<Version>)(o1, o2) -> {
            String ver1 = o1.getVersion();
            String ver2 = o2.getVersion();
            if (ver1.equals(ver2)) {
                return 0;
            }
            String[] verArr1 = ver1.split("\\.");
            String[] verArr2 = ver2.split("\\.");
            int maxflag = 1;
            int minLen  = 0;
            if(verArr1.length > verArr2.length){
                minLen = verArr2.length;
            } else {
                // Equal lengths also land here with maxflag 2; the extra-part loop then runs zero
                // times and the result is 0.
                minLen = verArr1.length;
                maxflag = 2;
            }
            try{
                for (int i = 0; i < minLen; i++) {
                    if (Integer.parseInt(verArr1[i]) - Integer.parseInt(verArr2[i]) > 0) {
                        return 1;

                    } else if (Integer.parseInt(verArr1[i])
                            - Integer.parseInt(verArr2[i]) < 0) {
                        return -1;
                    }
                }
                if(maxflag == 1){
                    for(int j = minLen; j < verArr1.length; j++){
                        if(Integer.parseInt(verArr1[j]) > 0){
                            return 1;
                        }
                    }
                    return 0;
                } else {
                    for(int k = minLen; k < verArr2.length; k++){
                        if(Integer.parseInt(verArr2[k]) > 0){
                            return -1;
                        }
                    }
                    return 0;
                }
            } catch (Exception e){
                // A non-numeric part makes the pair compare as equal, so max() may then return
                // either of them.
                logger.info("versionComparator error", e);
                return 0;
            }
        };
        return comparator;
    }
}
