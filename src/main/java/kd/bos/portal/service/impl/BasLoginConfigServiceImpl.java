/*
 * Reads and writes rows of the login configuration entity, locating a row by its key plus, when
 * they are given, its locale and sync flag. Every public operation uses the same lookup, so
 * saveOrUpdate decides with the same match that update later reloads. A blank locale or sync flag
 * widens the match rather than requiring an empty column.
 */
package kd.bos.portal.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.model.BasLoginConfigParam;
import kd.bos.portal.service.IBasLoginConfigService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * bas_login_config 表服务：一条配置由键、语言和同步标识确定
 */
public class BasLoginConfigServiceImpl implements IBasLoginConfigService {

    private static final String ENTITY = "bas_login_config";

    @Override
    public void save(BasLoginConfigParam basLoginConfigParam) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        write(obj, basLoginConfigParam);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        // Copies the id assigned by the save back into the caller's parameter, so the caller
        // learns the new row's id.
        basLoginConfigParam.setId(obj.getLong("id"));
    }

    @Override
    public void update(BasLoginConfigParam basLoginConfigParam) {
        DynamicObject obj = find(basLoginConfigParam);
        // When no row matches, update does nothing; saveOrUpdate is the entry point that creates
        // missing rows.
        if (obj != null) {
            write(obj, basLoginConfigParam);
            SaveServiceHelper.update(new DynamicObject[]{obj});
        }
    }

    /** The matching row; an empty parameter (id null) when no row matches. */
    @Override
    public BasLoginConfigParam get(BasLoginConfigParam basLoginConfigParam) {
        DynamicObject obj = find(basLoginConfigParam);
        BasLoginConfigParam param = new BasLoginConfigParam();
        if (obj == null) {
            return param;
        }
        param.setId(obj.getLong("id"));
        param.setKey(obj.getString("key"));
        param.setValue(obj.getString("value"));
        param.setLocaleid(obj.getString("localeid"));
        param.setIsSynCommon(obj.getString("issyncommon"));
        return param;
    }

    @Override
    public void saveOrUpdate(BasLoginConfigParam basLoginConfigParam) {
        // The row is looked up here and again inside update, so updating through this path loads
        // it twice.
        if (find(basLoginConfigParam) == null) {
            save(basLoginConfigParam);
        } else {
            update(basLoginConfigParam);
        }
    }

    private DynamicObject find(BasLoginConfigParam param) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("key", "=", param.getKey()));
        // Locale and sync flag become filters only when non-empty; e.g. key "logo" with an empty
        // locale matches a "logo" row in any language.
        if (StringUtils.isNotEmpty(param.getLocaleid())) {
            filters.add(new QFilter("localeid", "=", param.getLocaleid()));
        }
        if (StringUtils.isNotEmpty(param.getIsSynCommon())) {
            filters.add(new QFilter("issyncommon", "=", param.getIsSynCommon()));
        }
        return BusinessDataServiceHelper.loadSingle(ENTITY, "id,key,value,localeid,issyncommon", filters.toArray(new QFilter[0]));
    }

    private void write(DynamicObject obj, BasLoginConfigParam param) {
        // All four columns are overwritten, so a null value, locale or sync flag in the parameter
        // clears the stored one.
        obj.set("key", param.getKey());
        obj.set("value", param.getValue());
        obj.set("localeid", param.getLocaleid());
        obj.set("issyncommon", param.getIsSynCommon());
    }
}
