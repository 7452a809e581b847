package kd.bos.portal.service;

/**
 * @Description 自定义门户应用-左侧菜单
 */

public interface IPortalAppMenuExtService extends IPortalAppMenuFacade {

}
