/*
 * Answers, for each account and version number, whether the initial-version marker row exists in
 * T_BAS_DEFAULT_PARAMS. A lookup checks a JVM-local map first, then a distributed cache, and only
 * then the account's base database. The answer, true or false, is written back to both caches.
 * removeCache clears both levels for the current account, with version 6 as the default.
 */
package kd.bos.portal.service;

import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.service.DBUtils;

public class InitailVersionServiceImpl implements InitailVersionService {

    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache(
                    "isInitailVersion", new DistributeCacheHAPolicy(true, true));

    private static final Log logger = LogFactory.getLog(InitailVersionServiceImpl.class);

    /**
     * First-level cache shared by all instances in this JVM; removeCache clears it only in the JVM
     * that makes the call.
     */
    private static Map<String,String> versionMap = new ConcurrentHashMap<>();

    @Override
    public boolean isInitailVersion(int versionNumber) {
        //从请求上下文获取当前账套
        String accountId = RequestContext.get().getAccountId();
        String key = getKey(accountId, versionNumber);
        String value = getCache(key);
        boolean isInitailVersion;
        // A cached "false" is also a hit, so the database is not queried again until removeCache
        // runs.
        if (null != value) {
            logger.debug(String.format("isInitailVersion from cache:%s, accountId:%s, versionNumber:%s",
                    value, accountId, versionNumber));
            isInitailVersion = Boolean.parseBoolean(value);
        } else {
            Account account = AccountUtils.getAccountById(accountId);
            isInitailVersion = this.isInitailVersionExist(versionNumber, account);
            logger.debug(String.format("isInitailVersion from db:%s, accountId:%s, versionNumber:%s",
                    isInitailVersion, accountId, versionNumber));
            putCache(key, String.valueOf(isInitailVersion));
        }
        return isInitailVersion;
    }


    private String getCache(String key) {
        String value = versionMap.get(key);
        if(value != null){
            return value;
        }
        // On a local miss, the distributed value is copied into the local map so later calls in
        // this JVM skip the distributed cache.
        value = (String) cache.get(key);
        if(value != null){
            versionMap.put(key, value);
        }
        return value;
    }

    private void putCache(String key, String value) {
        versionMap.put(key, value);
        cache.put(key, value);
    }

    private String getKey(String accountId, int versionNumber) {
        // Example: account 100 and version 6 give the key isInitailVersion_100_6.
        return String.format("isInitailVersion_%s_%s", accountId, versionNumber);
    }

    /**
     * 删除缓存
     */
    @Override
    public void removeCache(int versionNumber) {
        String accountId = RequestContext.get().getAccountId();
        String key = getKey(accountId, versionNumber);
        versionMap.remove(key);
        cache.remove(key);
    }

    /**
     * 删除缓存
     */
    @Override
    public void removeCache() {
        removeCache(6);
    }

    private boolean isInitailVersionExist(int versionNumber, Account account) {
        String selectSql = "select fid from T_BAS_DEFAULT_PARAMS  where fparam_key = ?";
        String param = "cosmic_initial_version_" + versionNumber;
        // ResultSet::next yields true when at least one row matches; for version 6, the key
        // searched is cosmic_initial_version_6.
        return (Boolean) DBUtils.query(account, DBRoute.base, selectSql, new Object[]{param},
                ResultSet::next);
    }

}
