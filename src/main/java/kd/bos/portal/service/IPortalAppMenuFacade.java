package kd.bos.portal.service;

import java.util.Map;
import java.util.Set;

/**
 * 门户应用菜单过滤：给出当前用户需要隐藏的菜单
 */
public interface IPortalAppMenuFacade {

	/**
	 * @param userId            用户id
	 * @param appIdAndMenuIdMap 应用id -> 应用的全部菜单id
	 * @return 应用id -> 需要隐藏的菜单id
	 */
	Map<String, Set<String>> getHideMenuIdsByBizAppIds(Long userId, Map<String, Set<String>> appIdAndMenuIdMap);
}
