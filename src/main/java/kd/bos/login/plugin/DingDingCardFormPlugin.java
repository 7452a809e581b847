/*
 * Config-card plugin for one third-party app type. It gives the shared auth base class its entity
 * and detection form ids, app type 2 and an error-code lookup. initalEntityData fills the
 * appentity rows from every bos_dingding_config record, oldest first with id breaking ties, inside
 * a beginInit/endInit block and then refreshes that entry on the view.
 */
package kd.bos.login.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.login.thirdauth.app.dingding.DDErrorMsg;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 钉钉配置卡片插件
 * 
 */
public class DingDingCardFormPlugin extends AbstractThirdAppAuthPlugin {
	//钉钉集合面板
	private static final String DINGDING_ENTITY = "appentity";
	//钉钉插件元数据
    private static final String CTS_DINGDING = "bos_dingding_config";
    
    @Override
    protected String getFormId() {
        return CTS_DINGDING;
    }
    
    @Override
    protected String getConfigDetecFormId() {
		return "bos_dingdingconfig_detec";
	}
    
    @Override
    protected Long getImType() {
    	return 2L;
    }
    
    @Override
    protected String getErrorCodeMsg(String resourceId) {
		return DDErrorMsg.getCodeMsg(resourceId);
	}
    
    @Override
	protected void initalEntityData() {
    	this.clearOldNotify(DINGDING_ENTITY);
        // The sort by creation time, then id, gives records created together a fixed order.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(CTS_DINGDING, "id, appkey, agentname, enable, connstatus", new QFilter[0], "createtime asc, id asc");
        // When the query returns nothing, the method returns before the model enters init, so no
        // rows are added.
        if(CollectionUtils.isEmpty(dynamicObjects)) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        // The column order here must match the order of each addRow array below: id, name (from
        // agentname), number (from appkey), enable, connstatus.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("id");
        vs.addField("name");
        vs.addField("number");
        vs.addField("enable");
        vs.addField("connstatus");
        for (DynamicObject dynamicObject : dynamicObjects) {
        	String connstatus = dynamicObject.getString("connstatus");
			// A blank connection status is stored as "0" and a blank agent name as "--", so every
			// row has displayable text.
			if(StringUtils.isBlank(connstatus)) {
				connstatus = "0";
			}
			String name = dynamicObject.getString("agentname");
			if(StringUtils.isBlank(name)) {
				name = "--";
			}
            vs.addRow(new Object[] {dynamicObject.get("id"), name, dynamicObject.get("appkey"), dynamicObject.get("enable"), connstatus});
        }
        model.batchCreateNewEntryRow(DINGDING_ENTITY, vs);
        model.endInit();
        this.getView().updateView(DINGDING_ENTITY);
	}
    
}
