/*
 * Card plugin that lists WeLink app configurations. It gives the base class the form id
 * bos_welink_config, imtype 4, an empty detection form id and error messages from WeLinkErrorMsg.
 * initalEntityData clears old notices on the appentity grid, then loads every stored configuration
 * into it as rows.
 */
package kd.bos.login.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.login.thirdauth.app.welink.WeLinkErrorMsg;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * WeLink对接卡片插件
 */
public class WeLinkCardFormPlugin extends AbstractThirdAppAuthPlugin {

    private static final String APP_ENTITY = "appentity";

    private static final String WELINK = "bos_welink_config";

    @Override
    protected String getFormId() {
        return WELINK;
    }

    @Override
    protected String getConfigDetecFormId() {
        return "";
    }



    @Override
    protected Long getImType() {
        return 4L;
    }

    @Override
    protected String getErrorCodeMsg(String resourceId) {
        return WeLinkErrorMsg.getCodeMsg(resourceId);
    }


    @Override
    protected void initalEntityData() {

        clearOldNotify(APP_ENTITY);

        // An empty filter array selects all configurations; ordering by id after createtime keeps
        // rows in a stable order when creation times tie.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(WELINK, "id, appid, app_name, enable, connstatus", new QFilter[0], "createtime asc, id asc");
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return;
        }

        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // Rows are created between beginInit and endInit, and updateView then redraws the grid.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("id", new Object[0]);
        vs.addField("name", new Object[0]);
        vs.addField("number", new Object[0]);
        vs.addField("enable", new Object[0]);
        vs.addField("connstatus", new Object[0]);
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Values must follow the addField order, so app_name fills name and appid fills
            // number. connstatus is always "0" here, whatever the queried value is.
            vs.addRow(new Object[]{dynamicObject.get("id"), dynamicObject.get("app_name"), dynamicObject.get("appid"), dynamicObject.get("enable"), "0"});
        }
        model.batchCreateNewEntryRow(APP_ENTITY, vs);
        model.endInit();
        getView().updateView(APP_ENTITY);

    }


}
