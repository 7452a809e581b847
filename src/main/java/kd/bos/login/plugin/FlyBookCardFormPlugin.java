/*
 * Lists the Feishu app configs in an entry grid on top of AbstractThirdAppAuthPlugin. The
 * overrides give the base the config entity id, IM type 6 and a Feishu error-code message lookup.
 * initalEntityData clears the old notice, queries every config ordered by create time and then id,
 * and bulk-creates one row per record, with connection status starting at "0".
 */
package kd.bos.login.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.login.thirdauth.app.feishu.FeiShuErrorMsg;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 飞书配置列表插件
 */
public class FlyBookCardFormPlugin extends AbstractThirdAppAuthPlugin {
    /** 飞书应用信息 */
    private static final String FLY_BOOK_ENTITY = "appentity";
    private static final String CTS_FLY_BOOK = "bos_fly_book_config";


    @Override
    protected String getFormId() {
        return CTS_FLY_BOOK;
    }

    @Override
    protected String getConfigDetecFormId() {
        return "";
    }

    @Override
    protected Long getImType() {
        // IM type 6 is the same value that FlyBookConfigFormPlugin returns.
        return 6L;
    }

    @Override
    protected String getErrorCodeMsg(String resourceId) {
        return FeiShuErrorMsg.getCodeMsg(resourceId);
    }

    /**
     * 飞书初始化数据
     */
    @Override
    protected void initalEntityData() {
        // The old notice is cleared before the query, so it is gone even when no records exist.
        this.clearOldNotify(FLY_BOOK_ENTITY);
        // The empty filter array means every Feishu config row is read.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                CTS_FLY_BOOK,
                "id, appid, app_name, app_secret,enable",
                new QFilter[]{},
                "createtime asc, id asc"
        );
        // With no records, the grid is left as the base created it.
        if(CollectionUtils.isEmpty(dynamicObjects)) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // The rows are built between beginInit and endInit. updateView then pushes the entry to
        // the client.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("id");
        // The grid's number column holds the Feishu appid, and its name column holds app_name.
        vs.addField("number");
        vs.addField("name");
        vs.addField("enable");
        vs.addField("connstatus");
        for (DynamicObject dynamicObject : dynamicObjects) {
            vs.addRow(
                    dynamicObject.get("id"),
                    dynamicObject.get("appid"),
                    dynamicObject.get("app_name"),
                    dynamicObject.get("enable"),
                    "0"
            );
        }
        model.batchCreateNewEntryRow(FLY_BOOK_ENTITY, vs);
        model.endInit();
        this.getView().updateView(FLY_BOOK_ENTITY);
    }
}
