package kd.bos.login.service.factory;

import kd.bos.login.service.ILoginConfigService;

/**
 * 登录配置服务工厂
 */
public interface BaseFactory {

    /**
     * 获取登录配置服务，没有可用的服务时返回 null
     *
     * @return 登录配置服务
     */
    ILoginConfigService getLoginConfigService();
}
