/*
 * New-portal "my apps" plugin; it only reports itself as the new portal.
 */
package kd.bos.portal.pluginnew.newmainpage;

import kd.bos.portal.pluginnew.common.MyAppAbstract;

/**
 * 新门户的我的应用（应用导航菜单）
 */
public class MyAppNewPlugin extends MyAppAbstract {

    @Override
    public boolean isNewPortal() {
        return true;
    }
}
