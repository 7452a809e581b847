/*
 * Edits the current user's four shortcut advanced switches. On creation the user's
 * bd_advancesetting records are loaded and their values copied into the form. A click saves to the
 * user's first record, or to a new record tied to the user when none exists, then tells the
 * parent, pushes the new setting to the client and closes. Only btn_confirm is registered, so
 * click runs only for that button.
 */
package kd.bos.shortcut;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 快捷键高级设置
 */
public class ShortcutsAdSettingFormPlugin extends AbstractFormPlugin {

    private DynamicObject[] loadDataFromDB() {
        return BusinessDataServiceHelper.load("bd_advancesetting",
                "id,nextfield,nextfieldentry,autotonext,autoaddentry",
                new QFilter[]{new QFilter("user.id", "=", RequestContext.get().getCurrUserId())});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{"btn_confirm"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        DynamicObject[] dynamicObject = this.loadDataFromDB();
        // When the user has several records, each overwrites the previous one, so the last
        // record's values are shown.
        for (DynamicObject setting : dynamicObject) {
            // Values go through toString and Boolean.valueOf, so only the text true, in any letter
            // case, becomes true.
            model.setValue("nextfield", Boolean.valueOf(setting.get("nextfield").toString()));
            model.setValue("nextfieldentry", Boolean.valueOf(setting.get("nextfieldentry").toString()));
            model.setValue("autotonext", Boolean.valueOf(setting.get("autotonext").toString()));
            model.setValue("autoaddentry", Boolean.valueOf(setting.get("autoaddentry").toString()));
        }
        view.updateView("bos_advancesetting");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        DynamicObject[] dynamicObjects = this.loadDataFromDB();
        DynamicObject data = null;
        // A new record is created only when the query returns no rows; otherwise the first row is
        // updated and any further rows stay unchanged.
        if (ObjectUtils.isEmpty(dynamicObjects) && dynamicObjects.length <= 0) {
            data = BusinessDataServiceHelper.newDynamicObject("bd_advancesetting");
            data.set("user", RequestContext.get().getCurrUserId());
        } else {
            data = dynamicObjects[0];
        }
        data.set("nextfield", this.getModel().getValue("nextfield"));
        data.set("nextfieldentry", this.getModel().getValue("nextfieldentry"));
        data.set("autotonext", this.getModel().getValue("autotonext"));
        data.set("autoaddentry", this.getModel().getValue("autoaddentry"));
        SaveServiceHelper.save(new DynamicObject[]{data});
        // The parent view is fetched without plugins only to queue a success tip. sendFormAction
        // then passes the parent's queued actions to the client with this response.
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        parentView.showSuccessNotification(
                ResManager.loadKDString("保存成功。", "ShortcutsFromPlugin_3", "bos-portal-plugin", new Object[0]));
        this.getView().sendFormAction(parentView);
        this.saveItemNow(data);
        this.getView().close();
    }

    private void saveItemNow(DynamicObject data) {
        HashMap<String, Object> map = new HashMap(2);
        // The saved record is converted through ShortcutsServiceHelper and sent as an
        // updateShortCutConfig client action, so the page receives the new switches at once.
        map.put("advanceSetting", ShortcutsServiceHelper.getShortcutsAdvanceSetting(new DynamicObject[]{data}));
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        proxy.addAction("updateShortCutConfig", map);
    }
}
