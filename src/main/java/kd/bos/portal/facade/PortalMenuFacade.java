/*
 * Supplies the built-in menu filters as a new mutable list holding one PortalHideMenuExtService.
 * Callers can append to it without affecting later calls.
 */
package kd.bos.portal.facade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.portal.service.IPortalAppMenuFacade;
import kd.bos.portal.service.ext.PortalHideMenuExtService;

/**
 * 门户内置的菜单过滤实现
 */
public class PortalMenuFacade {

	/**
	 * 每次返回新的可追加列表，调用方会在其后追加扩展插件
	 */
	public List<IPortalAppMenuFacade> getFacadeImpl() {
		List<IPortalAppMenuFacade> facadeImpl = new ArrayList<>();
		facadeImpl.add(new PortalHideMenuExtService());
		return facadeImpl;
	}
}
