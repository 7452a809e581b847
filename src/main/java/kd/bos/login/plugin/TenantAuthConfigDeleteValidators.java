/*
 * Before the delete validators run, sets the operation option ignorerefentityids to
 * tenant_auth_config_detail, so references from that entity are passed as ignorable.
 */
package kd.bos.login.plugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 
 * @Description 删除租户授权配置校验
 */
public class TenantAuthConfigDeleteValidators extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		super.onAddValidators(args);
		//设置可忽略的引用实体ID
		String pages = "tenant_auth_config_detail";
		this.getOption().setVariableValue("ignorerefentityids", pages);

	}

}
