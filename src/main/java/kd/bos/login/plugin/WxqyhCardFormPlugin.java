/*
 * Card plugin that lists WXQYH app configurations. It gives the base class the form id
 * bos_wxqy_config, imtype 3, the detection form third_qywxconfig_detec and error messages from
 * WxqyErrorMsg. initalEntityData clears old notices on the appentity grid, then loads every stored
 * configuration into it as rows, including isscan and the stored connection status.
 */
package kd.bos.login.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.login.thirdauth.app.tencent.WxqyErrorMsg;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 微信企业号认证卡片 插件
 */
public class WxqyhCardFormPlugin extends AbstractThirdAppAuthPlugin {

	private static final String WXQY_ENTITY = "appentity";

	private static final String CTS_WXQYH = "bos_wxqy_config";

	@Override
	protected String getFormId() {
		return CTS_WXQYH;
	}

	@Override
	protected String getConfigDetecFormId() {
		return "third_qywxconfig_detec";
	}

	@Override
	protected Long getImType() {
		return 3L;
	}

	@Override
	protected String getErrorCodeMsg(String resourceId) {
		return WxqyErrorMsg.getCodeMsg(resourceId);
	}

	/**
	 * 初始化微信企业号信息子表数据
	 */
	@Override
	protected void initalEntityData() {

		clearOldNotify(WXQY_ENTITY);

		String fields = "id, agentid, agentname, isscan, enable, connstatus";
		String orderBy = "createtime asc, id asc";
		// 查询数据库中期初数据信息
		final DynamicObjectCollection dynamicObjects =
				QueryServiceHelper.query(CTS_WXQYH, fields, new QFilter[]{}, orderBy);

		if (CollectionUtils.isEmpty(dynamicObjects)) {
			return;
		}

		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

		model.beginInit();

		final TableValueSetter vs = new TableValueSetter();

		// 给企业号实体设置行数据
		vs.addField("id");
		vs.addField("number");
		vs.addField("name");
		vs.addField("enable");
		vs.addField("connstatus");
		vs.addField("isscan");
		for (final DynamicObject dynamicObject : dynamicObjects) {
			String connstatus = dynamicObject.getString("connstatus");
			// A blank stored status is shown as "0"; any other stored value is kept as it is.
			if (StringUtils.isBlank(connstatus)) {
				connstatus = "0";
			}
			// Values must follow the addField order, so agentid fills number and agentname fills
			// name.
			vs.addRow(new Object[]{
					dynamicObject.get("id"),
					dynamicObject.get("agentid"),
					dynamicObject.get("agentname"),
					dynamicObject.get("enable"),
					connstatus,
					dynamicObject.get("isscan")
			});
		}

		// All rows are created in one batch while the model is in init mode, and the grid is
		// redrawn afterwards.
		model.batchCreateNewEntryRow(WXQY_ENTITY, vs);
		// 结束初始化
		model.endInit();
		// 刷新界面
		this.getView().updateView(WXQY_ENTITY);

	}
}
