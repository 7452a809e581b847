/*
 * Operation service plugin that adds a validator rejecting each privacy statement that any user
 * has already signed, using a lookup across the current and historical signature records.
 */
package kd.bos.permission.formplugin.plugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 隐私声明查询服务校验插件-（判断是否已签署）
 * 
 */
public class PrivacyStatementCheckSignPlugin extends AbstractOperationServicePlugIn {
	private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new AbstractValidator() {

			@Override
			public void validate() {

				for (ExtendedDataEntity dynamicObject : this.getDataEntities()) {
					Object pkid = dynamicObject.getBillPkId();
					// Each entity is checked by its primary key, and a signed one gets a localized
					// error message.
					if (checkPrivacystmtSign(pkid)) {
						this.addErrorMessage(dynamicObject, ResManager.loadKDString("操作失败，隐私声明已经签署。", "PrivacyStatementCheckSignPlugin_0",
								BOS_PORTAL_PLUGIN, new Object[0]));

					}

				}

			}
		});
	}

	/**
	 * 校验隐私声明是否已被签署过
	 * 
	 */
	private boolean checkPrivacystmtSign(Object pkid) {

		QFilter privacystamFilter = new QFilter("privacystmt", "=", pkid);

		// The current signature records are queried first; the history records are queried only
		// when no current record matches, and a match in either counts as signed.
		boolean isSignRecent = QueryServiceHelper.exists("userprivacystmt", new QFilter[] { privacystamFilter });
		if (!isSignRecent) {
			boolean isSignHistory = QueryServiceHelper.exists("userprivacystmthistory", new QFilter[] { privacystamFilter });
			if (!isSignHistory) {
				return false;
			}
		}

		return true;

	}

}
