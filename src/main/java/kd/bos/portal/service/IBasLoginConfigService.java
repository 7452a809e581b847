package kd.bos.portal.service;

import kd.bos.portal.model.BasLoginConfigParam;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description bas_login_config表服务接口
 *
 */
@SdkPublic
public interface IBasLoginConfigService {
	/**
	 * 插入表数据
	 *
	 * @param basLoginConfigParam
	 */
	void save(BasLoginConfigParam basLoginConfigParam);

	/**
	 * 更新数据
	 *
	 * @param basLoginConfigParam
	 */
	void update(BasLoginConfigParam basLoginConfigParam);

	/**
	 * 获取对应条件的数据
	 * 
	 * @param basLoginConfigParam
	 * @return
	 */
	BasLoginConfigParam get(BasLoginConfigParam basLoginConfigParam);

	/**
	 * 存在对应条件的数据就更新，不存在便新增
	 *
	 * @param basLoginConfigParam
	 */
	void saveOrUpdate(BasLoginConfigParam basLoginConfigParam);
}
