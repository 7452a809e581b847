/*
 * Old-portal "my apps" plugin: reuses the shared base, reporting itself as not the new portal.
 */
package kd.bos.portal.plugin;

import kd.bos.portal.pluginnew.common.MyAppAbstract;

/**
 * 旧版门户的我的应用（应用商店列表）
 */
public class MyAppPlugin extends MyAppAbstract {

    @Override
    public boolean isNewPortal() {
        return false;
    }
}
