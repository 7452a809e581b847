package kd.bos.portal.service;

import java.util.Map;

/**
 * 门户首页打开应用或菜单的扩展服务
 */
public interface MainPortalMenuInfoExtService {

    /**
     * 返回首页要打开的应用和菜单：appNumber 应用编码，menuId 菜单ID（可为空，为空时打开应用首页）
     */
    Map<String, String> mainPortalMenuInfo();
}
