/*
 * Checks by version number whether the current tenant is an initial version; it also clears the
 * cached result.
 */
package kd.bos.portal.service;

/**
 * 初始版本服务：判断当前账套是否为某个初始版本（新租户）
 */
public interface InitailVersionService {

    boolean isInitailVersion(int versionNumber);

    /**
     * 删除缓存
     */
    void removeCache(int versionNumber);

    /**
     * 删除缓存
     */
    void removeCache();
}
